/*
 * Decrypts AES/ECB/PKCS5 ciphertext given as a hex string. decryptHex turns the hex into bytes,
 * and decrypt derives a key from the key string with makeKey and runs the cipher. Failures print a
 * stack trace and give null rather than throwing.
 */
package com.wellelor.camera.tencent;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    /**
     * A null key is treated as empty. Shorter strings are padded with '0' characters and longer
     * ones cut to 32 characters, so an ASCII key always yields 32 UTF-8 bytes, an AES-256 key.
     */
    private static SecretKeySpec makeKey(String strKey) {
        if (strKey == null) {
            strKey = "";
        }
        StringBuffer sb = new StringBuffer(32);

        sb.append(strKey);
        while (sb.length() < 32) {
            sb.append("0");
        }
        if (sb.length() > 32) {
            sb.setLength(32);
        }
        byte[] sKey = null;
        try {
            sKey = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SecretKeySpec k = new SecretKeySpec(sKey, "AES");
        return k;
    }
    /**
     * Any exception, such as a bad key, bad padding or null input, is caught and null is returned.
     */
    public static byte[] decrypt(byte[] bytIn, String pstrKey) {
        try {
            SecretKeySpec k = makeKey(pstrKey);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, k);
            byte[] bytOut = cipher.doFinal(bytIn);
            return bytOut;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decryptHex(String pstExp, String pstrKey) {
        String strOut = null;
        byte[] bytOri = null;
        try {
            // If parsing throws, bytOri stays null, decrypt then returns null, and so does this
            // method.
            bytOri = hexToBytes(pstExp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] bytOut = decrypt(bytOri, pstrKey);
        if (bytOut == null) {
            return null;
        } else {
            try {
                strOut = new String(bytOut, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return strOut;
        }
    }

    /**
     * Reads two hex digits per byte. Null or single-character input gives an empty array. With an
     * odd length the last digit is dropped, so "abc" gives the single byte 0xab. Non-hex
     * characters make parseInt throw NumberFormatException.
     */
    private static byte[] hexToBytes(String pStrHexString) {
        if ((pStrHexString == null) || (pStrHexString.length() < 2)) {
            return new byte[0];
        }
        String strHex = pStrHexString.toLowerCase();
        final int nLen = strHex.length() / 2;
        byte[] bytRet = new byte[nLen];
        for (int i = 0; i < nLen; i++) {
            final int nPos = i * 2;
            bytRet[i] =
                    (byte) (Integer.parseInt(strHex.substring(nPos, nPos + 2), 16) & 0xFF);
        }
        return bytRet;
    }

}
