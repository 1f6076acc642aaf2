package com.welrovan.smart.android.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welrovan.smart.android.Launcher;

/**
 * The launcher's place as the device's home app.
 */
public class HomeUtils {

    private HomeUtils() {
    }

    /** Whether the system starts this launcher for the home button. */
    public static boolean isDefaultSet(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // With no default chosen the system resolves to its chooser, which is not this package, so
        // this gives false.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /** Drops the launcher's own stale preferred-activity records, so the system asks afresh for the home app. */
    public static void cleanHome(Launcher launcher) {
        // Only this package's own preferred activities can be cleared this way.
        launcher.getPackageManager().clearPackagePreferredActivities(launcher.getPackageName());
    }
}
