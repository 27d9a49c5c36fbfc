/*
 * Turns JSON text into plain Java collections and back. Text is read with JSONTokener.nextValue,
 * and the private toMap, toList and fromJSON then call each other recursively. Through them every
 * JSONObject becomes a HashMap, every JSONArray becomes an ArrayList, and JSONObject.NULL becomes
 * Java null. toJSON walks the other way, recursing through Map and Iterable values.
 */
package com.welbelix.lib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON text to nested java.util Map/List and back, through org.json. Numbers keep their kind
 * (integers stay Integer/Long). Bad input gives an empty map or list; nothing is thrown.
 */
public class JsonHelper {

    public static Map<String, Object> toMap(String json) {
        try {
            // nextValue reads one value. A top-level array or scalar falls through to the empty
            // map, as does any exception while reading. For example "[1,2]" gives {}.
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject)
                return toMap((JSONObject) value);
        } catch (Exception e) {
            // not a JSON object
        }
        return new HashMap<String, Object>();
    }

    public static List toList(String json) {
        try {
            Object value = new JSONTokener(json).nextValue();
            // The same rule, reversed: an object such as {"a":1} or unreadable text gives an empty
            // list.
            if (value instanceof JSONArray)
                return toList((JSONArray) value);
        } catch (Exception e) {
            // not a JSON array
        }
        return new ArrayList<Object>();
    }

    /** A JSONObject for a Map, a JSONArray for a List, else the value as org.json wraps it. */
    public static Object toJSON(Object object) {
        try {
            if (object instanceof Map) {
                JSONObject json = new JSONObject();
                // Keys go through String.valueOf, so a null key becomes "null". Keys with the same
                // string form, such as Integer 1 and "1", collide, and the later one wins.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
                    json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
                return json;
            }
            if (object instanceof Iterable) {
                JSONArray json = new JSONArray();
                for (Object value : (Iterable<?>) object)
                    json.put(toJSON(value));
                return json;
            }
            // Null is turned into JSONObject.NULL because org.json's put with a null value removes
            // the key, so the entry would be lost.
            if (object == null)
                return JSONObject.NULL;
            return JSONObject.wrap(object);
        } catch (JSONException e) {
            // A JSONException from put, such as for a NaN or infinite Double, discards the
            // container built at this level and returns an empty JSONObject in its place.
            return new JSONObject();
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // get never returns null for an existing key. A JSON null arrives as JSONObject.NULL,
            // and fromJSON maps it to a null value that is stored under the key.
            map.put(key, fromJSON(json.get(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray json) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < json.length(); i++)
            list.add(fromJSON(json.get(i)));
        return list;
    }

    private static Object fromJSON(Object value) throws JSONException {
        if (value instanceof JSONObject)
            return toMap((JSONObject) value);
        if (value instanceof JSONArray)
            return toList((JSONArray) value);
        // Strings, booleans and numbers pass through exactly as org.json parsed them.
        if (value == JSONObject.NULL)
            return null;
        return value;
    }
}
