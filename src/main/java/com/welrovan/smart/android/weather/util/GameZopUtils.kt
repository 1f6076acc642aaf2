package com.welrovan.smart.android.weather.util

import android.content.Context
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.utils.BannerHelper

/** Loads the app's configuration (feed settings and game link) for a country in the background. */
object GameZopUtils {
    /** True while a load runs. */
    @Volatile
    var isRunning = false

    /** onDone runs on the main thread once the load has ended, stored or not. */
    fun loadAppConfigAsync(context: Context, countryCode: String, onDone: () -> Unit) {
        // Set before the task is queued, so a check made right after this call already sees true.
        isRunning = true
        // Only the application context goes to the background task, never the caller's own
        // context.
        val appContext = context.applicationContext
        AppExecutors.executeOnIoThread {
            try {
                BannerHelper.loadAppConfig(appContext, countryCode)
            } finally {
                // The flag is cleared even if the load throws. In that case the exception skips
                // the next step and onDone is never posted.
                isRunning = false
            }
            AppExecutors.executeOnMainThread { onDone() }
        }
    }
}
