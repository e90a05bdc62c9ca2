/*
 * Reads a studio's configuration by handing the JSON text to Gson, which fills GymInfo.
 */
package com.weldaza.fma.api.service.request.parser;

import com.google.gson.Gson;
import com.weldaza.fma.model.GymInfo;

import org.json.JSONObject;

/**
 * Reads a studio's configuration.
 */
public final class GymInfoParser {

    private static final GymInfoParser instance = new GymInfoParser();

    private GymInfoParser() {
    }

    public static GymInfoParser getInstance() {
        return instance;
    }

    public GymInfo parse(JSONObject json) {
        // The JSONObject is turned back into text because Gson reads strings, not org.json
        // objects.
        return new Gson().fromJson(json.toString(), GymInfo.class);
    }
}
