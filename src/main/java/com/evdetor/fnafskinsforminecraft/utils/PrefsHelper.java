/*
 * Static wrappers that read and write strings and booleans in the app's default SharedPreferences,
 * returning the given default when a key is absent.
 */
package com.evdetor.fnafskinsforminecraft.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

    public static String getString(Context context, String key, String defaultVal) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(key, defaultVal);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value, but no write error is reported.
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultVal) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(key, defaultVal);
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

}
