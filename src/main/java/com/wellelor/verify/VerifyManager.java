/*
 * Sends this app's package name, version code, certificate digest, device model and a manifest
 * meta-data key to the licence server, then acts on the "status" in the JSON reply. The reply is
 * moved to the UI thread before handleAnswer runs, because that method starts activities and shows
 * a dialog. Any failure while reading package data goes straight to handleAnswer(null), which is
 * treated like a refusal.
 */
package com.wellelor.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.wellelor.parameter.http.HttpFetcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * 许可检查：向许可服务器核对本应用，未获许可时提示并关闭页面
 */
public class VerifyManager {
    private static final String VERIFY_URL = "http://licence.example/api/verify";

    private final Activity activity;

    public VerifyManager(Activity activity) {
        this.activity = activity;
    }

    public void verify() {
        String url;
        try {
            PackageManager pm = activity.getPackageManager();
            // GET_SIGNATURES fills info.signatures for certificateDigest.
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Without manifest meta-data, metaData is null. The resulting exception is caught
            // below and ends in the refusal dialog.
            String key = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("baoyi_product_key");
            url = VERIFY_URL + "?package=" + encode(activity.getPackageName())
                    + "&version=" + info.versionCode
                    + "&cert=" + certificateDigest(info.signatures)
                    + "&model=" + encode(Build.MODEL)
                    + "&key=" + encode(key);
        } catch (Exception e) {
            Log.e("VerifyManager", "读取应用信息失败", e);
            handleAnswer(null);
            return;
        }
        HttpFetcher.fetchAsync(url, new HttpFetcher.StringCallback() {
            @Override
            public void onSuccess(final String result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleAnswer(result);
                    }
                });
            }
        });
    }

    /**
     * 只有"valid"放行；其余回答和没有回答都提示后关闭页面
     */
    void handleAnswer(String answer) {
        String status = null;
        if (answer != null) {
            try {
                // getString throws when "status" is missing, so such a reply also leaves status
                // null.
                status = new JSONObject(answer).getString("status");
            } catch (JSONException e) {
                Log.e("VerifyManager", "许可服务器回答无法解析: " + answer);
            }
        }
        if ("valid".equals(status)) {
            return;
        }
        // Unknown statuses, a missing reply and an unparseable reply all fall back to the
        // invalid-licence text.
        int textId = R.string.verify_mgr_invalid_licence_alert_text;
        if ("cert_invalid".equals(status)) {
            textId = R.string.verify_mgr_cert_invalid_alert_text;
        } else if ("product_type".equals(status)) {
            textId = R.string.verify_mgr_product_type_alert_text;
        } else if ("old_version".equals(status)) {
            textId = R.string.verify_mgr_old_version_alert_text;
        } else if ("not_enabled".equals(status)) {
            textId = R.string.verify_mgr_app_not_enabled_alert_text;
        } else if ("not_found".equals(status)) {
            textId = R.string.verify_mgr_app_not_found_alert_text;
        }
        // For an old version or an unknown app, the download page from resources also opens in a
        // new task, before the dialog appears.
        if (textId == R.string.verify_mgr_old_version_alert_text
                || textId == R.string.verify_mgr_app_not_found_alert_text) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.verify_mgr_download_url)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        new AlertDialog.Builder(activity)
                .setMessage(textId)
                .setCancelable(false)
                .setPositiveButton(R.string.verify_mgr_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    private static String certificateDigest(Signature[] signatures) throws Exception {
        StringBuilder hex = new StringBuilder();
        if (signatures != null && signatures.length > 0) {
            // Only the first certificate is hashed. The result is 64 lower-case hex characters, or
            // an empty string when there are no signatures.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            for (byte b : digest) {
                // Masking turns a negative byte such as -1 into 255, which prints as "ff".
                hex.append(String.format("%02x", b & 0xFF));
            }
        }
        return hex.toString();
    }

    private static String encode(String value) throws Exception {
        // A null value is sent as an empty parameter rather than the text "null".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
