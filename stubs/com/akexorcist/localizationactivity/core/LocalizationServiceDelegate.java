/*
 * Stand-in for the localization library's service delegate (the library is not served): gives a
 * service its contexts and resources in the app's chosen language.
 */
package com.akexorcist.localizationactivity.core;

import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocalizationServiceDelegate {
    private final Service service;
    private Locale localizedLocale;
    private Resources localizedResources;

    public LocalizationServiceDelegate(Service service) {
        this.service = service;
    }

    public Context getBaseContext(Context baseContext) {
        return localize(baseContext);
    }

    public Context getApplicationContext(Context applicationContext) {
        return localize(applicationContext);
    }

    public Resources getResources(Resources resources) {
        Locale locale = LocalizationActivityDelegate.getLanguage(service);
        Configuration config = new Configuration(resources.getConfiguration());
        if (locale.equals(config.getLocales().get(0))) return resources;
        if (!locale.equals(localizedLocale)) {
            config.setLocale(locale);
            localizedResources = service.createConfigurationContext(config).getResources();
            localizedLocale = locale;
        }
        return localizedResources;
    }

    /** The context in the chosen language: the context itself when it is in that language already. */
    private static Context localize(Context context) {
        Locale locale = LocalizationActivityDelegate.getLanguage(context);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (locale.equals(config.getLocales().get(0))) return context;
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
