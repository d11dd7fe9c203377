package com.wellelor.parameter.http;

public class JsonParser {


    /**
     * Returns null when parsing throws; the exception is only printed.
     */
    public static <T> T fromJson(String json, Class<T> tClass) {
        try {
            com.a.a.e gson = new com.a.a.e();
            return gson.a(json, tClass);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
