/*
 * Shows an update prompt built from the UpdateInfo passed in the intent, and the activity closes
 * itself once the prompt is answered or dismissed. Confirming installs the APK already in the
 * AppUpdate folder if the file named in shared preferences exists; otherwise it starts a new
 * download. That file name is shared with ApkDownloader through the apk_name key in the
 * params_mgr_config preferences.
 */
package com.wellelor.parameter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.wellelor.parameter.dialog.BaseDialog;
import com.wellelor.parameter.dialog.TextDialog;
import com.wellelor.parameter.download.ApkDownloader;
import com.wellelor.parameter.http.AppUtils;
import com.wellelor.parameter.http.FileUtil;
import com.wellelor.parameter.update.UpdateInfo;

/**
 * 升级弹窗页面
 */
public class UpdateDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before any content is set, because window features cannot be added after that
		// point.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		UpdateInfo info = (UpdateInfo) getIntent().getSerializableExtra("update_info");
		if (info != null) {
			showUpdateDialog(info);
		} else {
			// Without info there is nothing to show, so the activity ends at once.
			finish();
		}
	}

	/**
	 * 升级弹窗
	 */
	public void showUpdateDialog(final UpdateInfo info) {
		final TextDialog dialog = new TextDialog(this, info.getTitle(), info.getDescription());
		// A failed show is only logged. The button texts and listeners below are still set
		// afterwards.
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog.setConfirmText("立刻升级");
		dialog.setCancelText("稍后再说");

		dialog.setListener(new BaseDialog.DialogClickListener() {

			@Override
			public void onConfirm(View button) {
				if (isApkDownloaded()) {
					Log.i("UpdateLog", "已存在");
					AppUtils.installApk(Environment.getExternalStorageDirectory() + "/AppUpdate/" + getSavedApkName(), UpdateDialogActivity.this);
				} else {
					Log.i("UpdateLog", "不存在");
					new ApkDownloader(UpdateDialogActivity.this, info);
				}
				// Runs in both branches, right after the install or the download has been started.
				closeActivity();
			}

			@Override
			public void onCancel(View button) {
				closeActivity();
			}

		});

		// The dialog also closes through its buttons and through a tap on its root layout, so
		// every way out of it ends this activity.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				closeActivity();
			}
		});
	}

	private void closeActivity() {
		finish();
	}

	public String getSavedApkName() {
		SharedPreferences prefs = getSharedPreferences("params_mgr_config", Context.MODE_PRIVATE);
		// Returns an empty string when no name has been saved yet.
		return prefs.getString("apk_name", "");
	}

	public boolean isApkDownloaded() {
		return FileUtil.fileExists(Environment.getExternalStorageDirectory() + "/AppUpdate", getSavedApkName());
	}
}
