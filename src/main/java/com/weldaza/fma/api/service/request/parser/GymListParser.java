/*
 * Converts a JSON array of studios into a list of Gym objects with Gson through one shared parser
 * instance.
 */
package com.weldaza.fma.api.service.request.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldaza.fma.model.Gym;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Reads the owner's studios.
 */
public final class GymListParser {

    private static final GymListParser instance = new GymListParser();

    private GymListParser() {
    }

    public static GymListParser getInstance() {
        return instance;
    }

    public ArrayList<Gym> parse(JSONArray json) {
        // The anonymous TypeToken keeps ArrayList<Gym> as the target type, which a plain class
        // literal cannot express.
        return new Gson().fromJson(json.toString(), new TypeToken<ArrayList<Gym>>() { }.getType());
    }
}
