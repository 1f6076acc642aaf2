package com.welrovan.smart.android;

import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The queue of shortcuts that apps asked to put on the desktop, kept until the launcher adds them.
 */
public class InstallShortcutReceiver {
    public static final String APPS_PENDING_INSTALL = "apps_to_install";

    /** Drops the queued shortcuts that start one of the packages. */
    public static void removeFromInstallQueue(SharedPreferences sharedPrefs,
                                              ArrayList<String> packageNames) {
        if (packageNames.isEmpty()) {
            return;
        }
        synchronized (InstallShortcutReceiver.class) {
            Set<String> strings = sharedPrefs.getStringSet(APPS_PENDING_INSTALL, null);
            if (strings == null) {
                return;
            }
            Set<String> newStrings = new HashSet<String>();
            for (String uri : strings) {
                try {
                    Intent launchIntent = Intent.parseUri(uri, 0);
                    String pn = launchIntent.getPackage();
                    if (pn == null && launchIntent.getComponent() != null) {
                        pn = launchIntent.getComponent().getPackageName();
                    }
                    if (packageNames.contains(pn)) {
                        continue;
                    }
                } catch (URISyntaxException e) {
                    continue;
                }
                newStrings.add(uri);
            }
            sharedPrefs.edit().putStringSet(APPS_PENDING_INSTALL, newStrings).apply();
        }
    }
}
