/*
 * Checks a remote endpoint for a newer build of the app and opens the update dialog activity when
 * one is offered. checkUpdate builds a URL from the base address, the product key read from
 * manifest meta-data and the installed version code. It fetches that URL asynchronously, parses
 * the JSON into an UpdateResponse and hands the contained info to handleUpdate. handleUpdate
 * compares version codes, reports the outcome to the optional listener and starts
 * UpdateDialogActivity with the info attached as an extra.
 */
package com.wellelor.parameter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.wellelor.parameter.callback.BoolCallback;
import com.wellelor.parameter.download.ConfigStore;
import com.wellelor.parameter.http.AppUtils;
import com.wellelor.parameter.http.HttpFetcher;
import com.wellelor.parameter.http.JsonParser;
import com.wellelor.parameter.update.UpdateInfo;
import com.wellelor.parameter.update.UpdateResponse;

/**
 * 检测更新的类
 */
public class UpdateChecker {

	private String baseUrl = null;
	public Context context;
	private BoolCallback listener;
	public ConfigStore configStore;

	public UpdateChecker(Context context) {
		this.context = context;
		this.configStore = new ConfigStore(context);
		baseUrl = "http://update.example/api/";
		// A missing key is only logged and construction still succeeds. Later URLs then contain
		// the text null in its place, because string concatenation turns a null key into that
		// text.
		if (TextUtils.isEmpty(getProductKey(context))) {
			Log.i("UpdateLog", "baoyi_product_key是不是没有填写");
		}
	}

	/**
	 * 检测更新
	 */
	public void checkUpdate() {
		// Example: key abc and installed version code 7 give baseUrl followed by update/abc/7.
		String url = baseUrl + "update/" + getProductKey(context) + "/"
				+ AppUtils.getVersionCode(context);
		HttpFetcher.fetchAsync(url, new HttpFetcher.StringCallback() {
			@Override
			public void onSuccess(String response) {
				// An empty response is dropped silently, so the listener gets no result in that
				// case.
				if (!TextUtils.isEmpty(response)) {
					UpdateResponse resp = JsonParser.fromJson(response, UpdateResponse.class);
					handleUpdate(resp.getInfo());
				}
			}
		});
	}

	/**
	 * 获取Manifest里面填写的product key
	 */
	public String getProductKey(Context context) {
		String productKey = null;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo.metaData != null) {
				// Stays null when the manifest has no meta-data bundle or no such key, and also
				// when the package lookup fails.
				productKey = applicationInfo.metaData.getString("baoyi_product_key");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return productKey;
	}

	/**
	 * 升级弹窗
	 */
	private void handleUpdate(UpdateInfo info) {
		if (info == null) {
			return;
		}
		// Needs both a strictly higher remote version code and a non-empty download URL. Example:
		// remote 8 against installed 7 opens the dialog, while equal codes report false.
		if (info.getVersionCode() > AppUtils.getVersionCode(context) && !TextUtils.isEmpty(info.getDownloadUrl())) {
			if (listener != null) {
				listener.onResult(true);
			}
			Intent intent = new Intent(context, UpdateDialogActivity.class);
			intent.putExtra("update_info", info);
			// Required because the context may not be an activity. Starting an activity from a
			// non-activity context without this flag fails.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			if (listener != null) {
				listener.onResult(false);
			}
		}
	}
}
