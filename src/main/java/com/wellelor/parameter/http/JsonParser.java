/*
 * Turns JSON text into an instance of the given class with Gson, returning null when parsing
 * fails.
 */
package com.wellelor.parameter.http;

import com.google.gson.Gson;

public class JsonParser {


    public static <T> T fromJson(String json, Class<T> tClass) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, tClass);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
