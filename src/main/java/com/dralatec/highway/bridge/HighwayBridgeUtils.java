/*
 * Converts between maps and JSON objects one level deep, so a nested JSONObject stays a JSONObject
 * inside the map.
 */
package com.dralatec.highway.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between maps and JSON objects; each method undoes the other.
 */
public class HighwayBridgeUtils {

    public static JSONObject jsonFromHash(Map<String, ?> hash) {
        return new JSONObject(hash);
    }

    /**
     * Each top-level key is copied with its value as it stands. A JSONException is rethrown
     * unchecked, so callers need no try block.
     */
    public static HashMap<String, Object> hashFromJSON(JSONObject json) {
        HashMap<String, Object> hash = new HashMap<String, Object>();
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                hash.put(key, json.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return hash;
    }
}
