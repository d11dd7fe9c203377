/*
 * Sends a JSON POST with signed headers and returns the response body. post serializes the map
 * with JsonUtil and takes its headers from TencentSigner.buildHeaders for the same map and
 * timestamp. It then writes the body and reads the reply with readStream, but only on HTTP 200.
 */
package com.wellelor.camera.tencent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.TreeMap;

public class HttpClient {

    /**
     * Returns an empty array, never null, on a non-200 status or an IOException.
     */
    public static byte[] post(String urlStr, HashMap<String, String> obj, String timestamp) {
        byte[] result = null;
        HttpURLConnection urlConnection;
        try {
            String json = JsonUtil.toJson(obj);
            // getBytes uses the platform charset, as does TencentSigner.sha256Hex, so the body
            // sent and the body hashed into the signature are the same bytes.
            byte[] data = json.getBytes();

            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();

            // 连接超时
            urlConnection.setConnectTimeout(30000);
            // 读取超时
            urlConnection.setReadTimeout(30000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            //header
            TreeMap<String, String> headers = TencentSigner.buildHeaders(obj, timestamp);
            for (String key : headers.keySet()) {
                urlConnection.setRequestProperty(key, headers.get(key));
            }
            urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(data);
            outputStream.close();
            // Blocks until the server answers or the 30-second read timeout ends.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                result = readStream(inputStream);
                inputStream.close();
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (result == null) ? new byte[0] : result;
    }

    /**
     * 读取输入流
     *
     * @param inputStream
     * @return 字节数组
     */
    public static byte[] readStream(InputStream inputStream) {
        byte[] result;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 100];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        result = bos.toByteArray();
        return result;
    }
}
