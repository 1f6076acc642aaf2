/*
 * Gates privacy-sandbox features on the device's Android SDK level and its AdServices
 * SDK-extension version. Topics needs SDK R and extension 4, shared preferences needs R and
 * extension 5, and attribution needs SDK S, a caller-given level of at least S, and extension 4.
 */
package com.cyratra.android.utils;

import android.os.Build;
import android.os.ext.SdkExtensions;

public class TBLSandboxApiRestrictionChecker {

    public final static int AD_SERVICES_VERSION_4 = 4;
    public final static int AD_SERVICES_VERSION_5 = 5;

    public static boolean isBuildVersionSupportTopics() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isBuildVersionSupportNewTopicsCallback() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isCurrentSdkExtensionsADServicesSupported(final int minVersion) {
        return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) >= minVersion;
    }

    public static boolean isTopicsSupported() {
        // Because && short-circuits, the extension version is only queried once the device is on R
        // or later.
        return isBuildVersionSupportTopics() && isCurrentSdkExtensionsADServicesSupported(AD_SERVICES_VERSION_4);
    }

    public static boolean areSharedPreferencesSupported() {
        return isBuildVersionSupportTopics() && isCurrentSdkExtensionsADServicesSupported(AD_SERVICES_VERSION_5);
    }

    public static boolean isAttributionSupported(final int minS_SdkVersion) {
        // The middle check tests the argument, not the device, so passing 30 returns false even on
        // an S device.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isBuildVersionSupportsAttribution(minS_SdkVersion) && isCurrentSdkExtensionsADServicesSupported(AD_SERVICES_VERSION_4);
    }

    public static int getAdServicesExtensionVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
        }

        // Below R the extension is never queried, so -1 marks that case.
        return -1;
    }

    private static boolean isBuildVersionSupportsAttribution(final int minVersion) {
        return minVersion >= Build.VERSION_CODES.S;
    }
}
