package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A settings store: one SharedPreferences file with typed getters and setters.
 */
public class AppSettingsBase {
    protected final Context mContext;
    protected final SharedPreferences mPrefs;

    protected AppSettingsBase(Context context, String prefsName) {
        mContext = context;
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

    protected int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    protected void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }
}
