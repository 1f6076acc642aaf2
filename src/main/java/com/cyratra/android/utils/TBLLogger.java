package com.cyratra.android.utils;

import android.util.Log;

/**
 * The SDK's log. Messages may be null (callers pass exception messages), which Log does not accept.
 */
public class TBLLogger {

    public static void d(String tag, String message) {
        // For example, d(TAG, null) logs the text "null".
        Log.d(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * The throwable's stack trace is logged after the message.
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
