/*
 * Stand-in for the localization library's activity delegate (the library is not served): keeps the
 * app's chosen language, applies it to an activity's context and re-creates the activity when it
 * changes.
 */
package com.akexorcist.localizationactivity.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocalizationActivityDelegate {
    private static final String PREFS = "localization", KEY_LANGUAGE = "language";

    private final Activity activity;
    private Locale applied;

    public LocalizationActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    /** The app's chosen language; the device's language until one is chosen. */
    public static Locale getLanguage(Context context) {
        String tag = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
        return tag == null ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }

    /**
     * Called as the activity gets its base context: the configuration that puts the activity's
     * resources in the chosen language, for applyOverrideConfiguration.
     */
    public Configuration attachBaseContext(Context base) {
        applied = getLanguage(base);
        Locale.setDefault(applied);
        Configuration config = new Configuration();
        config.fontScale = 0;
        config.setLocale(applied);
        return config;
    }

    /** Another screen may have switched the language meanwhile. */
    public void onResume() {
        if (!getLanguage(activity).equals(applied)) activity.recreate();
    }

    public Locale getLanguage() {
        return applied;
    }

    public void setLanguage(Locale locale) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANGUAGE, locale.toLanguageTag()).commit();
        if (!locale.equals(applied)) activity.recreate();
    }
}
