package com.weldaza.fma.util;

import com.weldaza.fma.error.ApiException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the branded-app API's JSON answers.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static boolean getBoolean(JSONObject json, String name) {
        return json.optBoolean(name, false);
    }

    /** An error answer is an array whose first object holds an "error" message. */
    public static void checkForErrors(JSONArray json) throws ApiException {
        JSONObject first = json.optJSONObject(0);
        if (first != null && first.has("error")) {
            throw new ApiException(first.optString("error"));
        }
    }
}
