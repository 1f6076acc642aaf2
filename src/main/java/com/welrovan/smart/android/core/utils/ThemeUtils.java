package com.welrovan.smart.android.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * Facts about installed theme packages.
 */
public class ThemeUtils {
    private static final ThemeUtils INSTANCE = new ThemeUtils();

    public static ThemeUtils get() {
        return INSTANCE;
    }

    /** The theme package queued to be applied (preferences "theme_queue"), or null. */
    public String getQueuePackageCompat(Context context) {
        return context.getSharedPreferences("theme_queue", Context.MODE_PRIVATE).getString("package", null);
    }

    /** The package's version code, 0 when it is not installed. */
    public int getVersionCode(Context context, String packageName) {
        try {
            return (int) PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
