/*
 * Downloads a URL's body as a string with a plain GET request, either blocking through fetch or on
 * a new thread through fetchAsync, which hands the result to a StringCallback. fetch returns null
 * instead of throwing on any failure, including a status other than 200, so callers must treat
 * null as the only error signal.
 */
package com.wellelor.parameter.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {
    public static interface StringCallback {
        /**
         * Receives fetch's result, which may be null.
         */
        void onSuccess(String result);
    }

    public static String fetch(String addr) {

        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;

        try {
            URL url = new URL(addr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");


            // Any other status, even 204, is thrown into the catch below, so fetch returns null.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
                byte[] buff = new byte[128];
                int len;
                baos = new ByteArrayOutputStream();
                while ((len = is.read(buff)) != -1) {
                    baos.write(buff, 0, len);
                }

                baos.flush();
                // toString decodes with the platform default charset, not any charset the response
                // declares.
                return baos.toString();

            } else {
                throw  new RuntimeException(" responseCode is not 200 ... ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This cleanup runs in finally, so it also runs after a successful return value is
            // computed; errors from close are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
            // the connection is null when opening it failed
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }


    /**
     * Returns at once; only the log line runs on the caller's thread before the request starts.
     */
    public static void fetchAsync(final String url, final StringCallback callback) {
        Log.i("HttpDebug","请求的URL = "+url);
        new Thread() {

            @Override
            public void run() {
                try {
                    // Runs on a new thread, so the callback fires there, not on the caller's
                    // thread; result is null on any failure.
                    String result = fetch(url);
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


}
