/*
 * Turns a Bitmap into Base64 text of a JPEG at quality 100; a null bitmap or an IOException gives
 * null.
 */
package com.wellelor.camera.tencent;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageBase64Encoder {

    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = null;
        if (bitmap != null) {
            try {
                stream = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting, so the payload is as large as the
                // format allows.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
                stream.close();
                byte[] bytes = stream.toByteArray();
                // Base64.DEFAULT breaks lines every 76 characters; OcrTask strips those breaks
                // before sending.
                return Base64.encodeToString(bytes, Base64.DEFAULT); // 返回Base64编码过的字节数组字符串
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing a ByteArrayOutputStream a second time has no effect, so this cleanup is
                // harmless after the close in the try.
                if (stream != null) {
                    try {
                        stream.flush();
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

}
