package com.welbelix.lib;

public class StringUtil {

    /** The part after the last dot of the file name, without the dot; "" when there is none. */
    public static String getExtensionName(String path) {
        if (path == null)
            return null;
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash || dot == path.length() - 1)
            return "";
        return path.substring(dot + 1);
    }
}
