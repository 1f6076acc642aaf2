/*
 * Shows a given layout as a full-screen accessibility-overlay window and takes it off again.
 * addViewToScreen builds match-parent params with the accessibility-overlay type and the flags
 * that lay it out over the whole screen and show it over the keyguard. It adds the layout, keeps
 * those params for getLayoutParam, and wraps the layout in a LockUI. Removal takes the UI's view
 * off only while it is attached.
 */
package com.welrovan.smart.android.screenlock.ui

import android.graphics.PixelFormat
import android.view.WindowManager
import com.welrovan.smart.android.screenlock.locker.ServiceLayout

/**
 * Adds the lock screen as a full-screen accessibility overlay window, over every app.
 */
object LockOverlay {
    /**
     * Set only after a successful addView, so it holds the params of the last window actually
     * added, or null.
     */
    private var layoutParams: WindowManager.LayoutParams? = null

    @JvmStatic
    fun getLayoutParam(): WindowManager.LayoutParams? = layoutParams

    @JvmStatic
    fun addViewToScreen(service: CallAccessibilityService, layout: ServiceLayout, wm: WindowManager?): BaseLockUi? {
        // Without a window manager nothing is added and the caller gets no UI.
        wm ?: return null
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
            PixelFormat.TRANSLUCENT
        )
        // If addView throws, the caller gets null and the params stored by an earlier success are
        // left as they were.
        return try {
            wm.addView(layout, lp)
            layoutParams = lp
            LockUI(service, layout)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun removeViewFromScreen(wm: WindowManager?, ui: BaseLockUi) {
        try {
            // A view with no parent is not in any window, so removeView is skipped; any exception
            // from the window manager is swallowed.
            if (ui.view.parent != null) wm?.removeView(ui.view)
        } catch (ignored: Exception) {
        }
    }
}
