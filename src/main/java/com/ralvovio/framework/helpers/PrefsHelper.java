/*
 * Wraps the app's default SharedPreferences with typed getters and setters keyed by string. Writes
 * go through apply, which updates memory at once and persists to disk in the background; JSON
 * arrays are stored as their text form and parsed back on read.
 */
package com.ralvovio.framework.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;

public class PrefsHelper {
    private final SharedPreferences sharedPref;
    private Context mContext;


    public PrefsHelper(Context context) {
        mContext = context;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void set(String key, String val) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, val);
        editor.apply();
    }

    public void set(String key, boolean val) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    public void set(String key, JSONArray val) {
        set(key, val.toString());
    }

    /**
     * Returns null when the key was never set.
     */
    public String get(String key) {
        return sharedPref.getString(key, null);
    }

    public int get(String key, int defaultValue) {
        return sharedPref.getInt(key, defaultValue);
    }

    /**
     * Returns -1 when the key is absent.
     */
    public int getInt(String key) {
        return sharedPref.getInt(key, -1);
    }

    public float get(String key, float defaultValue) {
        return sharedPref.getFloat(key, defaultValue);
    }

    public int getDouble(String key) {
        return sharedPref.getInt(key, -1);
    }

    public boolean is(String key, boolean defaultValue) {
        return sharedPref.getBoolean(key, defaultValue);
    }

    /**
     * Any parse failure, such as stored text that is not a JSON array, yields defaultValue.
     */
    public JSONArray get(String key, JSONArray defaultValue) {
        String res = get(key);
        try {
            return new JSONArray(res);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
