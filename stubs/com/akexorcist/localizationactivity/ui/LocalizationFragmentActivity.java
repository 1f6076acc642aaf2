/*
 * Stand-in for the localization library's FragmentActivity (the library is not served): an
 * AppCompat FragmentActivity (with the support action bar) shown in the app's chosen language,
 * re-created when the language is switched.
 */
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;

import java.util.Locale;

public class LocalizationFragmentActivity extends AppCompatActivity {
    private final LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        applyOverrideConfiguration(localizationDelegate.attachBaseContext(newBase));
    }

    /** Creates the activity with the given theme, set before the views are made. */
    protected void onCreate(Bundle savedInstanceState, int themeResId) {
        setTheme(themeResId);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume();
    }

    public final Locale getCurrentLanguage() {
        return localizationDelegate.getLanguage();
    }

    public final void setLanguage(Locale locale) {
        localizationDelegate.setLanguage(locale);
    }
}
