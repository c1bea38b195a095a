package com.valdadex.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;

/**
 * The library's store over SharedPreferences. Doubles and longs are kept as decimal text, so a
 * value written with putLong reads back with getDouble.
 */
public class SharedPrefsStorage {
    private final SharedPreferences preferences;

    public SharedPrefsStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * @return the stored value, or "" for a missing key
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public double getDouble(String key, double defValue) {
        String value = preferences.getString(key, "");
        return value.isEmpty() ? defValue : Double.parseDouble(value);
    }

    public void putDouble(String key, double value) {
        putString(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Keeps the list as its items joined by commas.
     */
    public void putList(String key, List<String> values) {
        putString(key, TextUtils.join(",", values));
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
