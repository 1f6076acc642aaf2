/*
 * Lists the launcher activities that the current user can open, sorted by their shown labels, each
 * as a component name paired with this process's user handle.
 */
package com.welrovan.smart.android.ob

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import android.os.UserHandle

/**
 * The apps of the device.
 */
object OBUtils {
    class App(val componentName: ComponentName, val user: UserHandle)

    /** The launchable activities of the current user, by name. */
    fun getAllApps(activity: Activity): List<App> {
        val pm = activity.packageManager
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        /**
         * Labels are compared as plain strings, so upper-case letters come first: "Zoom" sorts
         * before "alarm".
         */
        return pm.queryIntentActivities(main, 0)
            .sortedBy { it.loadLabel(pm).toString() }
            .map { App(ComponentName(it.activityInfo.packageName, it.activityInfo.name), Process.myUserHandle()) }
    }
}
