/*
 * Watches one key setting plus any dependent settings, and reports whether the key setting is on.
 */
package com.welrovan.smart.android.utils;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Follows a system setting that is on (1) or off, with the settings it depends on.
 */
public interface SettingsObserver {

    void register(String settingName, String... dependentSettings);

    void unregister();

    /** Called on the main thread when the setting or one it depends on changes. */
    void onSettingChanged(boolean keySettingEnabled);

    abstract class Secure extends ContentObserver implements SettingsObserver {
        private final ContentResolver mResolver;
        private String mKeySetting;

        public Secure(ContentResolver resolver) {
            // The main looper's handler makes onChange, and so onSettingChanged, run on the main
            // thread.
            super(new Handler(Looper.getMainLooper()));
            mResolver = resolver;
        }

        @Override
        public void register(String settingName, String... dependentSettings) {
            mKeySetting = settingName;
            // Only this exact setting is watched, not URIs beneath it.
            mResolver.registerContentObserver(Settings.Secure.getUriFor(mKeySetting), false, this);
            for (String setting : dependentSettings) {
                // A change to any dependent setting also re-reads the key setting.
                mResolver.registerContentObserver(Settings.Secure.getUriFor(setting), false, this);
            }
            // Reports the current value once right away, before any change happens.
            onChange(true);
        }

        @Override
        public void unregister() {
            // One call removes every URI registered above, since they share this observer.
            mResolver.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // A key setting that is not stored counts as on, because the default is 1.
            onSettingChanged(Settings.Secure.getInt(mResolver, mKeySetting, 1) == 1);
        }
    }
}
