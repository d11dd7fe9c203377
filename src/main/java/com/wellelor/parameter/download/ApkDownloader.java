/*
 * Hands the APK download for an UpdateInfo to the system DownloadManager as soon as the object is
 * constructed. A file name is built from the title and the current time and saved under apk_name
 * in params_mgr_config, so UpdateDialogActivity can find the file later. The same name is used as
 * the download target in the AppUpdate folder of external storage. The id of the queued download
 * is stored in the same preferences under download_id.
 */
package com.wellelor.parameter.download;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.wellelor.parameter.update.UpdateInfo;

import java.io.File;

public class ApkDownloader {
	private Context context;
	private UpdateInfo info;

	public ApkDownloader(Context context, UpdateInfo info) {
		this.context = context;
		this.info = info;
		startDownload();
	}

	private void startDownload() {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(info.getDownloadUrl());
		Request request = new Request(uri);

		// Example: title App at time 12345 gives App_12345.apk, so downloads started at different
		// milliseconds get different names.
		String apkname = info.getTitle() + "_" + System.currentTimeMillis() + ".apk";
		// Saved before the download is queued, so the stored name already points at the new file
		// while it is still downloading.
		saveApkName(apkname);
		// AppUpdate is no standard public folder, which setDestinationInExternalPublicDir refuses from Android 10 on
		request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/AppUpdate", apkname)));
		// 设置下载时或者下载完成时，通知栏是否显示
		request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDescription(info.getTitle());
		request.setMimeType("application/vnd.android.package-archive");
		// 允许扫描
		request.allowScanningByMediaScanner();
		request.setVisibleInDownloadsUi(true);

		long downloadId = manager.enqueue(request);
		SharedPreferences prefs = context.getSharedPreferences("params_mgr_config", Context.MODE_PRIVATE);
		// commit writes synchronously, so the id is saved by the time this method returns.
		prefs.edit().putLong("download_id", downloadId).commit();
	}

	public void saveApkName(String apkName) {
		// Never empty when called from startDownload, because that name always ends in .apk.
		if (!TextUtils.isEmpty(apkName)) {
			Log.i("UpdateLog", "保存的文件名的 = " + apkName);
			SharedPreferences prefs = context.getSharedPreferences("params_mgr_config", Context.MODE_PRIVATE);
			prefs.edit().putString("apk_name", apkName).commit();
		}
	}
}
