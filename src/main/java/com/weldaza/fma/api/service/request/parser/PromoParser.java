/*
 * Reads a studio's promotions from the "promos" array with Gson and returns an empty list when the
 * array is missing.
 */
package com.weldaza.fma.api.service.request.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldaza.fma.model.Promo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a studio's promotions: {"promos": [...]}.
 */
public final class PromoParser {

    private static final PromoParser instance = new PromoParser();

    private PromoParser() {
    }

    public static PromoParser getInstance() {
        return instance;
    }

    public List<Promo> parseList(JSONObject json) {
        JSONArray promos = json.optJSONArray("promos");
        // A missing or non-array promos value gives a new empty list instead of null.
        if (promos == null) {
            return new ArrayList<>();
        }
        // The TypeToken tells Gson the element type, so each item becomes a Promo.
        return new Gson().fromJson(promos.toString(), new TypeToken<List<Promo>>() { }.getType());
    }
}
