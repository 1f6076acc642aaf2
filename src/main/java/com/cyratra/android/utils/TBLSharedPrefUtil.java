/*
 * Reads and writes two values in one app-private preferences file: the allocated test group string
 * and a flag that the allocation testing event was sent. Each setter and remover commits with
 * apply, which updates memory at once and writes to disk in the background. A get made right after
 * a set therefore already sees the new value.
 */
package com.cyratra.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept across launches.
 */
public class TBLSharedPrefUtil {

    private static final String PREFERENCES_NAME = "tbl_sdk_preferences";
    private static final String ALLOCATED_TEST_GROUP_KEY = "allocatedTestGroup";
    private static final String ALLOCATION_TESTING_EVENT_SENT_KEY = "allocationTestingEventSent";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getAllocatedTestGroup(Context context) {
        // Returns null when no group was ever set or after it has been removed.
        return getPreferences(context).getString(ALLOCATED_TEST_GROUP_KEY, null);
    }

    public static void setAllocatedTestGroup(Context context, String allocatedTestGroup) {
        getPreferences(context).edit().putString(ALLOCATED_TEST_GROUP_KEY, allocatedTestGroup).apply();
    }

    public static void removeAllocatedTestGroup(Context context) {
        getPreferences(context).edit().remove(ALLOCATED_TEST_GROUP_KEY).apply();
    }

    public static boolean getAllocationTestingEventSent(Context context) {
        // Returns false until setAllocationTestingEventSent is called, and again after the flag
        // has been removed.
        return getPreferences(context).getBoolean(ALLOCATION_TESTING_EVENT_SENT_KEY, false);
    }

    public static void setAllocationTestingEventSent(Context context) {
        getPreferences(context).edit().putBoolean(ALLOCATION_TESTING_EVENT_SENT_KEY, true).apply();
    }

    public static void removeAllocationTestingEventSent(Context context) {
        getPreferences(context).edit().remove(ALLOCATION_TESTING_EVENT_SENT_KEY).apply();
    }
}
