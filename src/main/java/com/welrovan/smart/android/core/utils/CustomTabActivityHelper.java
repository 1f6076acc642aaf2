package com.welrovan.smart.android.core.utils;

import android.app.Activity;

import androidx.browser.customtabs.CustomTabsIntent;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

/** Whether a link can open in a custom tab. */
public final class CustomTabActivityHelper {
    private CustomTabActivityHelper() {
    }

    /** True for a web link when a browser that offers custom tabs is installed. */
    public static boolean canChromeTabOpen(Activity activity, CustomTabsIntent intent, String url) {
        // Only http and https links count, matched case-sensitively. A null url or intent gives
        // false before the installed browsers are queried.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"))
                && intent != null && CustomTabsHelper.getPackageNameToUse(activity) != null;
    }
}
