/*
 * Lists the image files of one folder, passed in as the "file" extra, and opens a tapped file in
 * PhotoActivity. photoFiles and photoItems are parallel lists that must keep the same length and
 * order. The adapter draws photoItems by position, while clicks, renames and deletes find the file
 * in photoFiles at that same index. A rename arrives either as a "decoder_action" broadcast or as
 * a result. A delete arrives only as a result. The receiver is registered in onCreate and removed
 * in onDestroy.
 */
package com.wellelor.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个文件夹里的照片
 */
public class PicActivity extends AppCompatActivity {
	private List<File> photoFiles = new ArrayList<File>();
	private List<Map<String, String>> photoItems = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter = null;

	// PhotoActivity识别后改名时发出
	private BroadcastReceiver decoderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// indexOf relies on File.equals, which compares paths, so a broadcast naming a file
			// not in this list is ignored.
			int index = photoFiles.indexOf(intent.getSerializableExtra("old_file"));
			if (index != -1) {
				File newFile = (File) intent.getSerializableExtra("new_file");
				photoFiles.set(index, newFile);
				photoItems.get(index).put("folder_name", newFile.getName());
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(getIntent().getStringExtra("title"));
		File folder = (File) getIntent().getSerializableExtra("file");
		// listFiles returns null when the path is not a readable folder, which leaves the list
		// empty.
		File[] files = folder.listFiles();
		if (files != null) {
			// Files compare by path name, so the list is alphabetical and case-sensitive.
			Arrays.sort(files);
			for (File file : files) {
				// Lower-casing makes the extension check case-insensitive, so "A.JPG" is listed;
				// folders and other files are skipped.
				String name = file.getName().toLowerCase();
				if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
					photoFiles.add(file);
					Map<String, String> item = new HashMap<String, String>();
					item.put("folder_name", file.getName());
					photoItems.add(item);
				}
			}
		}
		ListView picList = findViewById(R.id.pic_listView);
		adapter = new SimpleAdapter(this, photoItems, R.layout.forder_cell,
				new String[] { "folder_name" }, new int[] { R.id.folder_name });
		picList.setAdapter(adapter);
		picList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(PicActivity.this, PhotoActivity.class);
				intent.putExtra("file", photoFiles.get(pos));
				// Results are told apart only by their extras, not by this request code.
				startActivityForResult(intent, 1);
			}
		});
		IntentFilter filter = new IntentFilter("decoder_action");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// On Android 13 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
			// this app.
			registerReceiver(decoderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(decoderReceiver, filter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (data.hasExtra("delete_file")) {
			File file = (File) data.getSerializableExtra("delete_file");
			// The list changes only after the file is really gone from disk, so screen and disk
			// agree.
			if (file.delete()) {
				int index = photoFiles.indexOf(file);
				photoFiles.remove(index);
				photoItems.remove(index);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
			}
		} else if (data.hasExtra("rename_file")) {
			File file = (File) data.getSerializableExtra("rename_file");
			// 保留识别结果部分和后缀，与PhotoActivity一致
			String name = data.getStringExtra("name");
			// Example: old "abc(1).jpg" with name "xyz" keeps "(1)" from the base name and re-adds
			// the last extension, giving "xyz(1).jpg". A name without a dot gets no extension.
			String[] split = file.getName().split("\\.");
			if (split[0].contains("(")) {
				name += split[0].substring(split[0].indexOf("("));
			}
			name += split.length > 1 ? "." + split[split.length - 1] : "";
			File newFile = new File(file.getParent(), name);
			if (file.renameTo(newFile)) {
				int index = photoFiles.indexOf(file);
				photoFiles.set(index, newFile);
				photoItems.get(index).put("folder_name", newFile.getName());
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, "重命名失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(decoderReceiver);
		super.onDestroy();
	}
}
