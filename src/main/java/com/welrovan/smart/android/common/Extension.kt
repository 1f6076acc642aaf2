/*
 * Context extension helpers that answer process, package, theme, display and network questions.
 * Each function stands alone and shares no state with the others. Several of them catch exceptions
 * and return a fallback (an empty string, false or 0) instead of throwing, but isDarkTheme and the
 * display helpers do not.
 */
package com.welrovan.smart.android.common

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

/**
 * On API 28 and later the name comes from Application.getProcessName. Earlier versions scan the
 * running processes for this pid. If no match is found or a call throws, the result is the empty
 * default.
 */
fun Context.readCurrentProcessName(): String {
    val defaultName = ""
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }

        val activityManager =
            getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        @Suppress("DEPRECATION")
        for (processInfo in activityManager.runningAppProcesses) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName
            }
        }
    } catch (e: Exception) {
    }

    return defaultName
}

fun Context.isSystemApp (packageName:String):Boolean{
    try {
        val packageInfo: ApplicationInfo =
            this.packageManager.getApplicationInfo(packageName, 0)
        // Either flag bit makes this true, so updated preinstalled apps also count. An unknown
        // package throws, and the catch turns that into false.
        return packageInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 || packageInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
    } catch (e: Exception) {
        return false
    }
}


fun Context.isDarkTheme(): Boolean {
    val uiMode = this.resources.configuration?.uiMode
    // Masks the night bits: 0x21 and 0x30 gives 0x20, which equals UI_MODE_NIGHT_YES, so the
    // result is true. A null configuration makes the double-bang throw.
    return (uiMode!! and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

fun Context.getStatusBarHeight(): Int {
    val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")

    // getIdentifier returns 0 when the framework dimen is absent, so the height falls back to 0.
    return if (resourceId > 0) this.resources.getDimensionPixelSize(resourceId) else 0
}

fun Context.dip2px(dpValue: Float): Int {
    val metrics = this.resources.displayMetrics
    // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 +
    // 0.5 = 28.
    return (dpValue * metrics.density + 0.5f).toInt()
}

fun Context.isTablet(): Boolean {
    // The infix and binds tighter than the comparison, so the masked size class is compared; large
    // and xlarge screens count as tablets.
    return this.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
}

fun Context.isNetworkAvailable(): Boolean {
    try {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false

        // Only the active network's transports are checked here. Cellular, Wi-Fi or Ethernet
        // return true, any other transport returns false, and null capabilities fall through to
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // For Android 6.0 (API 23) and above
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)

            if (capabilities != null) {
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return true
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return true
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> return true
                    else -> return false
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21–22, any connected network counts.
            val allNetworks = connectivityManager.allNetworks
            for (network in allNetworks) {
                val networkInfo = connectivityManager.getNetworkInfo(network)
                if (networkInfo != null && networkInfo.isConnected) {
                    return true
                }
            }
        } else {
            @Suppress("DEPRECATION")
            val networkInfoList = connectivityManager.allNetworkInfo
            for (networkInfo in networkInfoList) {
                if (networkInfo.state == NetworkInfo.State.CONNECTED) {
                    return true
                }
            }

            @Suppress("DEPRECATION")
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }
    } catch (ex: Exception) {
    }

    // Reached for null capabilities, when no network is connected on API 21–22, or after a caught
    // exception.
    return false
}
