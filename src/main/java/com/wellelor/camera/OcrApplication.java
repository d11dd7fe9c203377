/*
 * Sets up app-wide state at process start: a background looper for network work, default
 * preference values and OCR access tokens. The SDK token is requested asynchronously and cached in
 * both a field and preferences. A second, private token is refreshed on the worker thread only
 * when a key pair saved by login exists. Other classes reach all of this through the getters, and
 * the persisting setters write through to the default SharedPreferences.
 */
package com.wellelor.camera;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.mob.MobApplication;

public class OcrApplication extends MobApplication {

    private SharedPreferences preferences = null;
    /**
     * Backed by a dedicated HandlerThread started in onCreate, so tasks posted here run one at a
     * time off the main thread.
     */
    private Handler workHandler = null;
    private String accessToken = null;
    private String privateToken = null;
    private int cameraMode = 0;
    private int volumeAction = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("OcrApplacation");
        thread.start();
        workHandler = new Handler(thread.getLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 marks a missing value, so a first launch stores 1; the three string defaults below
        // are likewise written only when absent.
        volumeAction = preferences.getInt("volume_action", -1);
        if (volumeAction == -1) {
            setVolumeAction(1);
        }
        if (preferences.getString("user_language", null) == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user_language", "CHN_ENG");
            editor.apply();
        }
        if (preferences.getString("user_general", null) == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user_general", "BAIDU");
            editor.apply();
        }
        if (preferences.getString("user_ocr", null) == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user_ocr", "BAIDU");
            editor.apply();
        }
        cameraMode = preferences.getInt("camera_mode", 0);
        // Starts from the last saved SDK token, or an empty string, until the SDK callback
        // replaces it.
        accessToken = preferences.getString("camera_token", "");
        final String keyApi = preferences.getString("camera_api", null);
        final String keySecret = preferences.getString("camera_select", null);
        // The callback may run after onCreate returns. On error, the cached token is kept, and a
        // voice prompt is given only if MainActivity has a voice helper.
        OCR.getInstance().initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                saveAccessToken(accessToken);
            }

            public void saveAccessToken(AccessToken accessToken) {
                OcrApplication.this.accessToken = accessToken.getAccessToken();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("camera_token", accessToken.getAccessToken());
                editor.apply();
            }
            @Override
            public void onError(OCRError error) {
                Log.e("OCR授权失败",error.toString());
                if (MainActivity.voiceHelper != null) {
                    MainActivity.voiceHelper.announce("网络状态不佳，请稍后重试");
                }
            }

        }, this);
        // Both keys are required. The cached private token is loaded first, so the prompt below is
        // skipped when an older token is still stored.
        if (!(keyApi == null || keySecret == null)) {
            privateToken = preferences.getString("private_token", null);
            workHandler.post(new Runnable() {
                public void run() {
                    final String token = ApiClient.getAccessToken(keyApi, keySecret);
                    if (token != null) {
                        setPrivateToken(token);
                    } else {
                        if (MainActivity.voiceHelper != null && privateToken == null) {
                            MainActivity.voiceHelper.announce("网络状态不佳，请稍后重试");
                        }
                    }
                }
            });
        }
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String getAccessToken() {
        return accessToken;
    }
    /**
     * Reads preferences on every call and returns an empty string when nothing is stored,
     * overwriting the field loaded at startup.
     */
    public String getPrivateToken() {
        privateToken = preferences.getString("private_token", "");
        return privateToken;
    }

    public void setPrivateToken(String privateToken) {
        this.privateToken = privateToken;
        SharedPreferences.Editor editor = preferences.edit();
        // Passing null deletes the stored entry instead of saving a value.
        if (privateToken != null) {
            editor.putString("private_token", privateToken);
        } else {
            editor.remove("private_token");
        }
        editor.apply();
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode) {
        // Only the field changes; the camera_mode preference read at startup is not written here.
        this.cameraMode = cameraMode;
    }

    public int getVolumeAction() {
        return volumeAction;
    }

    public void setVolumeAction(int volumeAction) {
        this.volumeAction = volumeAction;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("volume_action", volumeAction);
        editor.apply();
    }
}
