package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welrovan.smart.android.settings.AppSettings;

/**
 * Checks on the selected icon pack.
 */
public class CustomIconUtils {

    /** Whether the icon pack named in the settings is installed. */
    public static boolean usingValidPack(Context context) {
        String pack = AppSettings.get(context).getIconPack();
        try {
            // A package the package manager does not know gives false. Other failures are not
            // caught.
            context.getPackageManager().getPackageInfo(pack, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
