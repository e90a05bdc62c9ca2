// Stand-in for the maker's JSON helper: parses and writes JSON with Gson.
package com.mindbodyonline.android.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
