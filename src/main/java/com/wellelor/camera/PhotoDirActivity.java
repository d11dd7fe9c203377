/*
 * Lists the folders on external storage that hold JPEG or PNG images, plus a fixed sample album,
 * and opens PicActivity for the folder the user taps. onCreate builds an empty adapter list, puts
 * the sample album into folderFiles, shows a loading dialog and posts a media-store query to the
 * application's work handler. That background task turns each image path into a folder label,
 * sorts the labels with FolderComparator and sends them as message 1. FolderHandler then appends
 * them to the adapter's list on the main thread. folderFiles is filled on the worker thread and
 * read later by the click listener to turn a label back into its directory.
 */
package com.wellelor.camera;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhotoDirActivity extends AppCompatActivity {
	
	private LoadingDialog loadingDialog = null;
	private SimpleAdapter adapter = null;
	private List<Map<String, String>> folderItems = null;
	/**
	 * Maps each display label to one directory. The first directory seen for a label wins, so all
	 * folders whose names contain "Camera" share one entry and only the first of them is opened.
	 */
	private Map<String, File> folderFiles = null;
	private FolderHandler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_dir);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		handler = new FolderHandler(this);
		final OcrApplication app = (OcrApplication)this.getApplication();
		ListView dirList = findViewById(R.id.dir_listView);
		folderItems = new ArrayList<Map<String, String>>();
		adapter = new SimpleAdapter(this, folderItems, R.layout.forder_cell, 
				new String[] { "folder_name" }, new int[] { R.id.folder_name });
		dirList.setAdapter(adapter);
		dirList.setOnItemClickListener(itemClickListener);
		folderFiles = new LinkedHashMap<String, File>();
		File albumDir = new File(Environment.getExternalStorageDirectory()
				.getPath(), "示例相册");
		// Added before the query runs, whether or not the folder exists on disk, so a scanned
		// folder with the same name never replaces it.
		folderFiles.put("示例相册", albumDir);
		loadingDialog = LoadingDialog.showLoadingDialog(this);
		app.getWorkHandler().post(new Runnable() {
			@Override
			public void run() {
				Uri origUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver resolver = getContentResolver();
				// A null projection returns every column, including the DATA column read below.
				String[] projection = null;
				String selection = MediaStore.Images.Media.MIME_TYPE
						+ "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?";
				String[] selectionArgs = { "image/jpeg", "image/png" };
				String orderBy = MediaStore.Images.Media.DATE_ADDED;

				Cursor cursor = resolver.query(origUri, projection, selection,
						selectionArgs, orderBy);
				if (null == cursor) {
					// Message 0 only dismisses the loading dialog, so the list stays empty.
					handler.sendEmptyMessage(0);
					return;
				}
				while (cursor.moveToNext()) {
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					File file = new File(path);
					File parent = file.getParentFile();
					String dirName = parent.getName();
					// The tests run in this order, so a name matching several substrings takes the
					// first label. A name matching none is shown as it is, and unrelated folders
					// with the same name merge into the first one found.
					if (dirName.contains("WeiXin")) {
						dirName = "微信";
					} else if (dirName.contains("Screenshots")) {
						dirName = "屏幕截图";
					} else if (dirName.contains("Camera")) {
						dirName = "手机相册";
					} else if (dirName.contains("QQ_Images")) {
						dirName = "QQ";
					}else if (dirName.contains("Download")) {
						dirName = "下载";
					}
					if (!folderFiles.containsKey(dirName)) {
						folderFiles.put(dirName, parent);
					}
				}
				cursor.close();
				// the list is built here and handed to the adapter's list on the UI thread
				List<Map<String, String>> items = new ArrayList<Map<String, String>>();
				for (String name : folderFiles.keySet()) {
					Map<String, String> item = new HashMap<String, String>();
					item.put("folder_name", name);
					items.add(item);
				}
				// Collections.sort is stable, so unranked folders keep their map order. That order
				// follows the query's ascending DATE_ADDED order.
				Collections.sort(items, new FolderComparator());
				handler.obtainMessage(1, items).sendToTarget();
			}
		});
	}
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// pos indexes folderItems directly, which works because the adapter displays that same
			// list.
			Map<String, String> content = folderItems.get(pos);
			String folderName = content.get("folder_name");
			File folder = folderFiles.get(folderName);
			Intent intent = new Intent(PhotoDirActivity.this, PicActivity.class);
			intent.putExtra("title", folderName);
			intent.putExtra("file", folder);
			startActivity(intent);
		}
	};

	// Known folders come first in a fixed order, all others after them
	private static class FolderComparator implements Comparator<Map<String, String>> {
		@Override
		public int compare(Map<String, String> lhs, Map<String, String> rhs) {
			return compareFolders(lhs, rhs);
		}

		public int compareFolders(Map<String, String> first, Map<String, String> second) {
			// Rank 100 places every unknown label after the six known ones. For example, "微信" (2)
			// against an unknown label (100) gives -98, so "微信" sorts first. Ranks stay within
			// 0..100, so the subtraction cannot overflow.
			int rank1 = 100;
			int rank2 = 100;
			String s1 = first.get("folder_name");
			String s2 = second.get("folder_name");
			if (s1.equals("示例相册")) {
				rank1 = 0;
			} else if (s1.equals("手机相册")) {
				rank1 = 1;
			} else if (s1.equals("微信")) {
				rank1 = 2;
			} else if (s1.equals("屏幕截图")) {
				rank1 = 3;
			} else if (s1.equals("QQ")) {
				rank1 = 4;
			} else if (s1.equals("下载")) {
				rank1 = 5;
			}
			if (s2.equals("示例相册")) {
				rank2 = 0;
			} else if (s2.equals("手机相册")) {
				rank2 = 1;
			} else if (s2.equals("微信")) {
				rank2 = 2;
			} else if (s2.equals("屏幕截图")) {
				rank2 = 3;
			} else if (s2.equals("QQ")) {
				rank2 = 4;
			} else if (s2.equals("下载")) {
				rank2 = 5;
			}
			return rank1 - rank2;
		}
	}

	private static class FolderHandler extends Handler {
		private WeakReference<PhotoDirActivity> activityRef = null;

		FolderHandler(PhotoDirActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Holding the activity only weakly lets a finished activity be collected, and messages
			// that arrive after that are dropped.
			PhotoDirActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// Any message, including 0, ends the loading state before the switch.
			if (activity.loadingDialog != null) {
				activity.loadingDialog.dismiss();
				activity.loadingDialog = null;
			}
			switch (msg.what) {
			case 1:
				activity.folderItems.addAll((List<Map<String, String>>) msg.obj);
				activity.adapter.notifyDataSetChanged();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
}
