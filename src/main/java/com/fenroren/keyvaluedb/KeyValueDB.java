package com.fenroren.keyvaluedb;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values under string keys, kept across launches in the app's SharedPreferences.
 * init must run before get or set.
 */
public class KeyValueDB {
    private static final String NAME = "KeyValueDB";
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void set(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
