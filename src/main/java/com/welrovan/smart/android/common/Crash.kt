package com.welrovan.smart.android.common

import android.util.Log

/**
 * The app's event log for crash and usage reports.
 */
object Crash {
    private const val TAG = "Crash"

    @JvmStatic
    fun logEventTheme(event: String, source: String, id: String) {
        // Written only to logcat, at info level.
        Log.i(TAG, "$event from $source: $id")
    }
}
