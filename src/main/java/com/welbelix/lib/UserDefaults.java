/*
 * A lazily created singleton that fetches UIApplication's SharedPreferences on every call. It
 * stores every value as a string, so readers get back the toString form.
 */
package com.welbelix.lib;

import android.content.SharedPreferences;

import com.welbelix.gifmaker.UIApplication;

/** Key-value settings kept in the application's SharedPreferences. */
public class UserDefaults {

    private static UserDefaults instance;

    public static synchronized UserDefaults standardUserDefaults() {
        if (instance == null)
            instance = new UserDefaults();
        return instance;
    }

    private SharedPreferences prefs() {
        return UIApplication.getSharedPreferences();
    }

    public String stringForKey(String key, String def) {
        return prefs().getString(key, def);
    }

    /** Stores value as its string form; null removes the key. */
    public void setObject(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null)
            editor.remove(key);
        else
            editor.putString(key, value.toString());
        // apply writes to disk in the background, but the in-memory preferences change at once. A
        // stringForKey call right after sees the new value.
        editor.apply();
    }
}
