package com.welrovan.smart.android.screenlock.ui

import android.app.PendingIntent
import android.view.ViewGroup
import android.view.WindowManager
import com.welrovan.smart.android.screenlock.NTBean

/**
 * The lock screen's view in its window, and what it opens once it is removed.
 */
interface BaseLockUi {
    val view: ViewGroup

    /**
     * Removes the view from its window through the given window manager.
     */
    fun onRemove(windowManager: WindowManager)

    fun setPendingIntent(pi: PendingIntent?)

    /**
     * The tapped notification, opened after the lock is removed.
     */
    fun setNotificationClick(bean: NTBean)
}
