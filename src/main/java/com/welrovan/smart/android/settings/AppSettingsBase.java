/*
 * Wraps a private SharedPreferences file chosen by name, so every instance opened with the same
 * name reads and writes the same entries. Writes go through apply, which returns before the data
 * reaches disk.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A settings store: one SharedPreferences file with typed getters and setters.
 */
public class AppSettingsBase {
    protected final Context mContext;
    protected final SharedPreferences mPrefs;

    protected AppSettingsBase(Context context, String prefsName) {
        mContext = context;
        // MODE_PRIVATE keeps the file to this app.
        mPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public boolean getBool(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void setBool(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    /** A list of names without ';', stored joined by ';'. */
    protected List<String> getStringList(String key) {
        // A missing or empty value reads as a new empty list.
        String value = getString(key, "");
        if (TextUtils.isEmpty(value)) return new ArrayList<>();
        // For example, "a;b" reads as [a, b]; the result is a fresh ArrayList, so callers can
        // change it freely.
        return new ArrayList<>(Arrays.asList(value.split(";")));
    }

    protected void setStringList(String key, List<String> values) {
        // An empty list is stored as an empty string, which getStringList reads back as an empty
        // list.
        setString(key, TextUtils.join(";", values));
    }

    protected int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    protected void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }
}
