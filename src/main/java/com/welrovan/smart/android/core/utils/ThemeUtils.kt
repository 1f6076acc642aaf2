package com.welrovan.smart.android.core.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

/**
 * The launcher's light or dark look, and receivers registered alike on every Android version.
 */
class ThemeUtils {
    companion object {
        /** Whether the launcher's theme is dark; its other screens follow it. */
        @JvmField
        var isDark = false

        /** Registers the receiver; from Android 13 on, it must say whether other apps may reach it. */
        @JvmStatic
        fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, exported: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter,
                    if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
        }
    }
}
