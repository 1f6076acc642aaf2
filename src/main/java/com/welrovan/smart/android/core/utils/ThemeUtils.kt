package com.welrovan.smart.android.core.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

/**
 * The launcher's light or dark look, receivers registered alike on every Android version, and facts
 * about installed theme packages.
 */
class ThemeUtils {
    /** The theme package queued to be applied (preferences "theme_queue"), or null. */
    fun getQueuePackageCompat(context: Context): String? {
        // Null when nothing is queued.
        return context.getSharedPreferences("theme_queue", Context.MODE_PRIVATE).getString("package", null)
    }

    /** The package's version code, 0 when it is not installed. */
    fun getVersionCode(context: Context, packageName: String): Int {
        return try {
            // toInt keeps the low 32 bits of the long version code, which hold the plain
            // versionCode. Only a missing package gives 0.
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(packageName, 0)).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    companion object {
        /**
         * One shared instance, reached through get().
         */
        private val INSTANCE = ThemeUtils()

        @JvmStatic
        fun get(): ThemeUtils = INSTANCE

        /** Whether the launcher's theme is dark; its other screens follow it. */
        @JvmField
        var isDark = false

        /** Registers the receiver; from Android 13 on, it must say whether other apps may reach it. */
        @JvmStatic
        fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, exported: Boolean) {
            // The exported flags exist from Android 13 (API 33) on. Earlier versions take no flag,
            // so exported has no effect there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter,
                    if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
        }
    }
}
