/*
 * Wraps the app's backend, token and image-upload calls, plus small UI and EXIF helpers. Every
 * network method goes through request, which returns the body as UTF-8 text, or null on a non-200
 * status or an I/O error. It then goes through toJson, which also turns unparseable text into
 * null, so callers see a single null for every kind of failure. The coordinate pair converts
 * between EXIF degree, minute and second rationals and signed degrees.
 */
package com.wellelor.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 网络请求与界面小工具
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    // 账号接口
    private static final String ACCOUNT_URL = "http://backend.example/api/account";
    // 识别次数与计费接口
    private static final String RECOGNITION_URL = "http://backend.example/api/recognition";
    private static final String TOKEN_URL = "https://aip.baidubce.com/oauth/2.0/token";

    /**
     * Runs only when the dialog's single button is pressed.
     */
    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * 账号接口，失败时返回null
     */
    public static JSONObject postJson(String json) {
        return toJson(request(ACCOUNT_URL, "POST", "application/json; charset=utf-8", json));
    }

    /**
     * 识别次数与计费接口，失败时返回null
     */
    public static JSONObject postJsonAlt(String json) {
        return toJson(request(RECOGNITION_URL, "POST", "application/json; charset=utf-8", json));
    }

    /**
     * 用API Key和Secret Key换取百度的access token，失败时返回null
     */
    public static String getAccessToken(String apiKey, String secretKey) {
        // The credentials travel in the query string and the POST has no body or content type, so
        // request never opens an output stream here.
        JSONObject json = toJson(request(TOKEN_URL + "?grant_type=client_credentials&client_id=" + encode(apiKey)
                + "&client_secret=" + encode(secretKey), "POST", null, null));
        if (json == null) {
            return null;
        }
        String token = json.optString("access_token", null);
        // optString falls back to null when the field is absent, and the empty check also rejects
        // an empty token, so callers need only one null test.
        return TextUtils.isEmpty(token) ? null : token;
    }

    public static JSONObject postImage(String url, String token, Bitmap bitmap) {
        return postImageWithParams(url, token, null, bitmap);
    }

    /**
     * 以表单方式上传JPEG图片的Base64编码及附加参数
     */
    public static JSONObject postImageWithParams(String url, String token, String params, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The image is sent as JPEG at quality 90, Base64 without line breaks, then URL-encoded,
        // because Base64's '+', '/' and '=' would otherwise be misread in a form body.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        String body = "image=" + encode(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
        if (!TextUtils.isEmpty(params)) {
            // params is appended verbatim, so it must already be form-encoded key=value pairs.
            body += "&" + params;
        }
        // The token is appended directly after the trimmed url, so the url must already end with
        // '?' or '&'.
        return toJson(request(url.trim() + "access_token=" + token, "POST",
                "application/x-www-form-urlencoded", body));
    }

    public static JSONObject httpGet(String url) {
        return toJson(request(url, "GET", null, null));
    }

    private static String request(String url, String method, String contentType, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting gives up after 10 s and reading after 30 s; a timeout is an IOException,
            // so it ends in the catch and yields null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream, and the header before the body is
                // written, because headers are sent first.
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Any status other than 200, including other 2xx codes, counts as failure, and the
            // body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + " 返回 " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            in.close();
            // The whole body is buffered and decoded once, so a multi-byte character split across
            // two 4096-byte reads stays intact.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "请求失败 " + url, e);
            return null;
        } finally {
            // Runs on success, on failure and on the early return alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static JSONObject toJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.e(TAG, "不是JSON: " + text);
            return null;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException; UTF-8 is a required charset, so this
            // is not expected to throw.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 输入为空或不符合正则时，在输入框上提示错误并把焦点移过去
     */
    public static boolean validateInput(Context context, EditText editText, String regex) {
        String text = editText.getText().toString();
        // Emptiness is checked first, so an empty field gets that message even if the regex would
        // also reject it. String.matches must match the whole text, and a null regex skips the
        // format check.
        if (text.isEmpty()) {
            editText.setError("不能为空");
        } else if (regex != null && !text.matches(regex)) {
            editText.setError("格式错误");
        } else {
            return true;
        }
        editText.requestFocus();
        return false;
    }

    public static void showOneButtonDialog(Context context, String title, String message, final ConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog cannot be dismissed by back or an outside tap. A null listener means the
        // button just closes it.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        builder.show();
    }

    /**
     * EXIF的"度/1,分/1,秒/100"加上N/S/E/W转为带符号的度数
     */
    public static double parseCoordinate(String dms, String ref) {
        // Each part is divided by unit, which goes 1, 60, 3600. Example: "40/1,26/1,4608/100" with
        // "N" gives 40 + 26/60 + 46.08/3600 = 40.4461. A part without a slash is read as a plain
        // number.
        String[] parts = dms.split(",");
        if (parts.length != 3) {
            throw new IllegalArgumentException("坐标格式错误: " + dms);
        }
        double degrees = 0;
        double unit = 1;
        for (String part : parts) {
            String[] fraction = part.trim().split("/");
            try {
                double value = Double.parseDouble(fraction[0]);
                if (fraction.length == 2) {
                    value /= Double.parseDouble(fraction[1]);
                }
                degrees += value / unit;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("坐标格式错误: " + dms, e);
            }
            unit *= 60;
        }
        if ("S".equals(ref) || "W".equals(ref)) {
            return -degrees;
        } else if ("N".equals(ref) || "E".equals(ref)) {
            return degrees;
        }
        // Any other ref, including null, is rejected.
        throw new IllegalArgumentException("方向错误: " + ref);
    }

    /**
     * 度数转为EXIF的"度/1,分/1,秒/100"，符号由REF表示
     */
    public static String formatGpsRational(double degrees) {
        // Rounding happens once, in hundredths of a second. Example: -40.4461 gives 14560596;
        // /360000 is 40 degrees, the remainder 160596 /6000 is 26 minutes, and 4596 is left,
        // giving "40/1,26/1,4596/100". The sign is dropped and must go in the REF tag.
        long hundredths = Math.round(Math.abs(degrees) * 3600 * 100);
        long whole = hundredths / 360000;
        long minutes = hundredths % 360000 / 6000;
        long seconds = hundredths % 6000;
        return whole + "/1," + minutes + "/1," + seconds + "/100";
    }

    /**
     * 调试日志，追加到外部存储的文件里
     */
    public static void appendToTestFile(String text) {
        try {
            // true opens the file for appending. Each call opens and closes it, so the text is
            // written out before returning.
            FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "camera_test.txt"), true);
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "写入日志失败", e);
        }
    }
}
