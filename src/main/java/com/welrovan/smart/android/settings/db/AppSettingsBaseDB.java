/*
 * Adds overloads that take a string resource id as the key, resolve it to its text and then use
 * the string-keyed store.
 */
package com.welrovan.smart.android.settings.db;

import android.content.Context;

import com.welrovan.smart.android.settings.AppSettingsBase;

/**
 * A settings store whose keys can also be string resources.
 */
public class AppSettingsBaseDB extends AppSettingsBase {
    protected final Context _context;

    protected AppSettingsBaseDB(Context context, String prefsName) {
        super(context, prefsName);
        _context = context;
    }

    public String getString(int keyRes, String defValue) {
        // Because the id resolves to the key's text, the int and string forms reach the same
        // entry.
        return getString(_context.getString(keyRes), defValue);
    }

    public void setString(int keyRes, String value) {
        setString(_context.getString(keyRes), value);
    }
}
