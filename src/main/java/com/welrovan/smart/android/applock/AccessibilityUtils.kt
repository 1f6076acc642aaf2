package com.welrovan.smart.android.applock

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/**
 * The state of the app's accessibility service, which the lock screen needs.
 */
object AccessibilityUtils {
    /**
     * Volatile so the service's write is seen by callers on other threads.
     */
    @Volatile
    private var serviceRunningBind = false

    /** Set by the service as the system connects it and as it is destroyed. */
    @JvmStatic
    fun setServiceRunningBind(bound: Boolean) {
        serviceRunningBind = bound
    }

    /** Whether the service runs now, or the user turned it on in the system settings. */
    @JvmStatic
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        if (serviceRunningBind) return true
        // Null when no accessibility service was ever turned on.
        val services = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        val service = ComponentName(context, LockAccessibilityService::class.java)
        // The setting is a colon-separated list of component names; comparing ComponentNames
        // matches both the short ".Class" and the full form.
        return services.split(':').any { ComponentName.unflattenFromString(it) == service }
    }
}
