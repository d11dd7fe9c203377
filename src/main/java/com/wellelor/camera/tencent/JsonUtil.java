package com.wellelor.camera.tencent;

public class JsonUtil {
    /**
     * 将Object转换成json字符串
     *
     */
    static public String toJson(Object object) {
        // HttpClient sends this text as the body and TencentSigner hashes it, so both must get the
        // same output for the same map.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        return gson.toJson(object);
    }
}
