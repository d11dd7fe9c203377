/*
 * Serializes any object to a JSON string, using a new Gson instance on each call.
 */
package com.wellelor.camera.tencent;

import com.google.gson.Gson;

public class JsonUtil {
    /**
     * 将Object转换成json字符串
     *
     */
    static public String toJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }
}
