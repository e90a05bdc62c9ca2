/*
 * Turns the messages answer into GCMMessage objects, newest first. Each item gives an id, text,
 * location and a creation date. A missing messages array yields an empty response. A missing or
 * unreadable dateCreated, or a non-object item, fails the whole parse with JSONException.
 */
package com.weldaza.fma.api.service.request.parser;

import com.weldaza.fma.model.GCMMessage;
import com.weldaza.fma.model.GetAndroidMessagesResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads the branded-app API's android messages answer:
 * {"messages": [{"id": 1, "text": "...", "location": "...", "dateCreated": "yyyy-MM-dd'T'HH:mm:ss"}]}.
 */
public final class MessagesParser {

    private static final MessagesParser INSTANCE = new MessagesParser();

    private MessagesParser() {
    }

    public static MessagesParser getInstance() {
        return INSTANCE;
    }

    public GetAndroidMessagesResponse parse(JSONObject json) throws JSONException {
        List<GCMMessage> messages = new ArrayList<>();
        // optJSONArray returns null both when the key is missing and when it is not an array, and
        // either case gives an empty list.
        JSONArray list = json.optJSONArray("messages");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // A missing id becomes 0, and missing text or location becomes "".
                messages.add(new GCMMessage(item.optLong("id"),
                        item.optString("text", ""),
                        item.optString("location", ""),
                        parseDate(item.getString("dateCreated"))));
            }
        }
        // Descending by date: items dated 2 June and 1 June come out with 2 June first.
        Collections.sort(messages, (a, b) -> b.getDateCreated().compareTo(a.getDateCreated()));
        return new GetAndroidMessagesResponse(messages);
    }

    private static Date parseDate(String value) throws JSONException {
        try {
            // A new SimpleDateFormat per call, because the class is not thread-safe; the time is
            // read in the device's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(value);
        } catch (ParseException e) {
            throw new JSONException("Unreadable dateCreated: " + value);
        }
    }
}
