package com.wellelor.parameter.http;

public class JsonParser {


    /**
     * Returns null when parsing throws; the exception is only printed.
     */
    public static <T> T fromJson(String json, Class<T> tClass) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            return gson.fromJson(json, tClass);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
