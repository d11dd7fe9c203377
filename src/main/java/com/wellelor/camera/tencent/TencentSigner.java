/*
 * Builds the TC3-HMAC-SHA256 Authorization header for the OCR POST. buildHeaders calls
 * authorization, which joins a credential ID, the scope "date/ocr/tc3_request" and the signature
 * from sign. sign builds a canonical request from fixed headers and the SHA-256 of the JSON body.
 * It then chains HMAC-SHA256 over the date, the service, "tc3_request" and the string to sign. The
 * headers and the body must come from the same map and timestamp.
 */
package com.wellelor.camera.tencent;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TencentSigner {
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * HMAC-SHA256 of the UTF-8 message; in sign, each result keys the next step.
     */
    public static byte[] hmacSha256(byte[] key, String msg) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, mac.getAlgorithm());
        mac.init(secretKeySpec);
        return mac.doFinal(msg.getBytes(UTF8));
    }

    /**
     * @param obj 请求参数
     * @param timestamp 时间戳
     */
    public static String sign(HashMap<String, String> obj, String timestamp) {
        try {
            //按UTC格式化的日期
            String formatDate = formatDate(timestamp);
            // Only content-type and host are signed, so these exact values must match what
            // buildHeaders sets; changing either one invalidates the signature.
            String canonicalRequest = "POST\n/\n\ncontent-type:application/json; charset=utf-8\nhost:ocr.tencentcloudapi.com\n\ncontent-type;host\n"
                    + sha256Hex(JsonUtil.toJson(obj));
            String stringToSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + credentialScope(formatDate) + "\n" + sha256Hex(canonicalRequest);
            String t = "TC3";
            // The first key is "TC3" plus a secret recovered with AesUtil.decryptHex; each later
            // HMAC uses the previous result as its key.
            byte[] signDate = hmacSha256((t + AesUtil.decryptHex("BDFE886BCB14F9DF8EB735E09AD6226A10CED778646D6E4395FED1CE2177A31EBE6ED4750901194EA3666C92D4D7615C", "YOUR_AES_KEY")).getBytes(UTF8), formatDate);
            byte[] signService = hmacSha256(signDate, "ocr");
            byte[] signRequest = hmacSha256(signService, "tc3_request");
            byte[] signMessage = hmacSha256(signRequest, stringToSign);
            // Any exception in this chain yields an empty signature.
            return toHex(signMessage).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String credentialScope(String date) {
        return date + "/ocr/tc3_request";
    }

    /**
     * The timestamp is in seconds; appending "000" turns it into milliseconds. Formatting in UTC
     * keeps the scope date the same on every device. A non-numeric timestamp makes Long.valueOf
     * throw.
     */
    private static String formatDate(String timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(Long.valueOf(timestamp + "000")));
    }

    public static String authorization(HashMap<String, String> obj, String timestamp) {
        // The credential ID is also recovered with decryptHex, using the same key string as the
        // signing secret.
        String secretIdValue = AesUtil.decryptHex("08C3960EE316F028898FFA32407E8C520EDF3F359793C97005D27BBAC1D87B17680808E94E7D24289C5D31232895564B", "YOUR_AES_KEY");
        return "TC3-HMAC-SHA256 Credential=" + secretIdValue + "/" + credentialScope(formatDate(timestamp))
                + ", SignedHeaders=content-type;host, Signature=" + sign(obj, timestamp);
    }

    public static TreeMap<String, String> buildHeaders(HashMap<String, String> obj, String timestamp) {
        // A TreeMap sorts the keys, so HttpClient sets the headers in alphabetical order.
        TreeMap<String, String> header = new TreeMap<>();
        header.put("Authorization", authorization(obj, timestamp));
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Host", "ocr.tencentcloudapi.com");
        header.put("X-TC-Action", "GeneralBasicOCR");
        header.put("X-TC-Timestamp", timestamp);
        header.put("X-TC-Version", "2018-11-19");
        header.put("X-TC-Region","ap-beijing");
        return header;
    }

    public static String sha256Hex(String s) {
        // Uses the platform charset, the same one HttpClient uses for the body bytes.
        return sha256Hex(s.getBytes());
    }

    public static String sha256Hex(byte[] bytes) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(bytes);
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Returns null only if the runtime lacks SHA-256.
            return null;
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, so 0x0a becomes "0a"; a null array gives "".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        String temp;
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1) {
                builder.append('0');
            }
            builder.append(temp);
        }
        return builder.toString().toLowerCase();

    }

}
