// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.OCR), only the members the app calls.
// The SDK signs the app in to Baidu's cloud; this plain sign-in stand-in reads no licence file:
// it asks Baidu's token service for a token under the app's package name, on its own thread as the SDK does.
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class OCR {
    private static final String TOKEN_URL = "https://aip.baidubce.com/oauth/2.0/token";
    private static final OCR INSTANCE = new OCR();

    public static OCR getInstance() {
        return INSTANCE;
    }

    public void initAccessToken(final OnResultListener<AccessToken> listener, Context context) {
        // A fixed secret, sdk, and an id made of the package name's letters and digits only, e.g.
        // com.a_b.c gives comabc; the stub token service accepts any such pair.
        final String client = context.getPackageName().replaceAll("[^0-9a-zA-Z]", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(TOKEN_URL
                            + "?grant_type=client_credentials&client_id=" + client + "&client_secret=sdk").openConnection();
                    conn.setRequestMethod("POST");
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int len; (len = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, len);
                    }
                    in.close();
                    JSONObject answer = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    if (answer.has("access_token")) {
                        listener.onResult(new AccessToken(answer.getString("access_token")));
                    } else {
                        listener.onError(new OCRError(-1, answer.optString("error_description")));
                    }
                } catch (IOException | JSONException e) {
                    listener.onError(new OCRError(-1, e.toString()));
                }
            }
        }).start();
    }
}
