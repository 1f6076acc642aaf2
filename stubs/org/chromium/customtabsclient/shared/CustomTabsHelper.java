/*
 * Stand-in for the custom-tabs client's CustomTabsHelper (not served): finds the browser to open
 * custom tabs in, among the apps that open web links and offer the custom-tabs service.
 */
package org.chromium.customtabsclient.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public final class CustomTabsHelper {
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private CustomTabsHelper() {
    }

    /** The default browser when it offers custom tabs, else the first that does; null when none. */
    public static String getPackageNameToUse(Context context) {
        // This is looked up again on every call. The sample helper keeps its first answer for
        // later calls.
        PackageManager pm = context.getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultInfo = pm.resolveActivity(view, 0);
        String defaultPackage = defaultInfo != null && defaultInfo.activityInfo != null ? defaultInfo.activityInfo.packageName : null;
        List<ResolveInfo> browsers = pm.queryIntentActivities(view, 0);
        String first = null;
        for (ResolveInfo info : browsers) {
            String pkg = info.activityInfo.packageName;
            Intent service = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg);
            if (pm.resolveService(service, 0) == null) continue;
            if (pkg.equals(defaultPackage)) return pkg;
            if (first == null) first = pkg;
        }
        return first;
    }
}
