/*
 * Static helpers that read typed values from a loosely typed map, returning null or a caller
 * default when the key is absent, and write values only when both key and value are non-null.
 */
package com.welbelix.lib;

import java.util.List;
import java.util.Map;

public class MapHelper {
    public static String readString(Map<String,?> map, String key){
        if(map.containsKey(key)){
            // An absent key and a key mapped to null both yield null; a non-String value throws
            // ClassCastException.
            return (String)map.get(key);
        }
        return null;
    }

    public static int readInt(Map<String,?> map, String key, int defValue){
        if(map.containsKey(key)){
            Object value = map.get(key);
            // Parses the value's text, so Integer 7 and "7" both give 7; a null value throws
            // NullPointerException.
            return Integer.parseInt(value.toString());
        }
        return defValue;
    }
    public static float readFloat(Map<String,?> map, String key, float defValue){
        if(map.containsKey(key)){
            Object value = map.get(key);
            return Float.parseFloat(value.toString());
        }
        return defValue;
    }

    public static Map<String,?> readMap(Map<String,?> map, String key){
        if(map.containsKey(key)){
            // Unchecked cast: element types are not verified here, so a mismatch surfaces only
            // when elements are used.
            return  (Map<String,?>)map.get(key);
        }
        return null;
    }

    public static List<Object> readObjectList(Map<String,?> map, String key){
        if(map.containsKey(key)){
            return  (List<Object>)map.get(key);
        }
        return null;
    }

    public static List<String> readList(Map<String,?> map, String key){
        if(map.containsKey(key)){
            return  (List<String>)map.get(key);
        }
        return null;
    }

    public static void writeString(Map<String,Object> map,String key,String value){
        if(key != null && value != null){
            map.put(key,value);
        }
    }

    public static void writeMap(Map<String,Object> map,String key,Map<String,Object> value){
        if(key != null && value != null){
            map.put(key,value);
        }
    }

    public static void writeList(Map<String,Object> map,String key,List<String> value){
        if(key != null && value != null){
            map.put(key,value);
        }
    }
}
