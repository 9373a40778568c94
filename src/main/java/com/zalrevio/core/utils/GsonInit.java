/*
 * Shares one Gson instance for converting between beans and JSON; the JSONObject overloads go
 * through the JSON text.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared Gson for converting between JSON and beans.
 */
public class GsonInit {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(JSONObject json, Class<T> clazz) {
        return GSON.fromJson(json.toString(), clazz);
    }

    public static JSONObject toJSONObject(Object object) throws JSONException {
        // Throws JSONException when the bean serialises to something other than an object, e.g.
        // null gives the text "null".
        return new JSONObject(GSON.toJson(object));
    }
}
