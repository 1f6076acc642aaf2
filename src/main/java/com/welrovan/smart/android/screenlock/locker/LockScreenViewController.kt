/*
 * Builds the lock screen's root view and keeps its clock, control panel and pattern pad until
 * unregister clears them. initView must run first: it inflates the layout, stores the context,
 * wires the buttons and registers a minute-tick receiver. Until then, and after unregister, the
 * other methods do nothing because their fields are null. openLock either unlocks at once or shows
 * the pattern pad first, and unlock hides and stops the ScreenLock. The colour methods set the
 * background to black or to the lock theme's wallpaper.
 */
package com.welrovan.smart.android.screenlock.locker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.welrovan.smart.android.R
import com.welrovan.smart.android.booster.DigitalClockView
import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.lock.pattern.LockPatternView
import com.welrovan.smart.android.screenlock.ui.CallAccessibilityService
import com.welrovan.smart.android.screenlock.widget.PatternLockLayout
import com.welrovan.smart.android.settings.LockSetting

/**
 * The lock screen's own views: the flip clock on the lock theme's wallpaper, the control panel
 * with the torch, and the unlock button, which asks for the pattern when a secure lock is set.
 */
class LockScreenViewController {
    private var context: Context? = null
    private var layout: ServiceLayout? = null
    private var clock: DigitalClockView? = null
    private var controlPanel: View? = null
    private var patternPad: PatternLockLayout? = null
    private var lockInterface: LockInterface? = null

    /**
     * The system sends ACTION_TIME_TICK once a minute, so the clock stays current while the lock
     * is showing.
     */
    private val timeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            clock?.setCurrentTime(true)
        }
    }

    fun initView(
        service: CallAccessibilityService,
        lock: ScreenLock,
        lockInterface: LockInterface,
        controller: INotificationController
    ): View {
        // The layout is inflated with no parent, and its root must be a ServiceLayout or the cast
        // throws ClassCastException.
        val root = LayoutInflater.from(service).inflate(R.layout.layout_lock_screen, null) as ServiceLayout
        context = service
        layout = root
        this.lockInterface = lockInterface
        clock = root.findViewById<DigitalClockView>(R.id.digital_clock).apply {
            updateLockPack(lockInterface)
            setCurrentTime(true)
        }
        controlPanel = root.findViewById(R.id.control_panel)
        patternPad = root.findViewById(R.id.pattern_layout)
        root.findViewById<View>(R.id.im_control_panel).setOnClickListener {
            // The icon toggles the panel: if the panel is visible it becomes GONE, and in any
            // other state it becomes VISIBLE.
            controlPanel?.visibility = if (isControlPanelOpen()) View.GONE else View.VISIBLE
        }
        val torch = root.findViewById<ImageView>(R.id.im_flashlight)
        torch.setOnClickListener {
            val flashlight = lock.getFlashlightController()
            // The torch is switched from its current state, then the icon's selected state is read
            // back from the controller, so the icon follows what the controller reports rather
            // than what was requested.
            flashlight.toggleFlashlight(!flashlight.getFlashlightStateOn())
            torch.isSelected = flashlight.getFlashlightStateOn()
        }
        root.findViewById<View>(R.id.lock_unlock).setOnClickListener { openLock(lock) }
        // The receiver is registered on the service's context, and unregister removes it.
        ContextCompat.registerReceiver(service, timeReceiver, IntentFilter(Intent.ACTION_TIME_TICK),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        if (LockSetting.get().isLockAmoledEnabled) onAmoledUI() else onColorUI()
        return root
    }

    fun isControlPanelOpen(): Boolean = controlPanel?.visibility == View.VISIBLE

    /** Unlocks, through the pattern pad when a secure lock with a pattern is set. */
    fun openLock(lock: ScreenLock) {
        val setting = LockSetting.get()
        val pattern = setting.recoveryPattern
        val pad = patternPad
        // The lock opens at once if there is no pad, if the secure lock is off, or if the stored
        // pattern is null or empty; only when all three checks pass does the pad ask for the
        // pattern.
        if (pad == null || !setting.isSecLockEnabled || pattern.isNullOrEmpty()) {
            unlock(lock)
            return
        }
        // A new listener carrying the expected pattern is set on every call. Only a match unlocks;
        // a wrong pattern or "forgot" leaves the pad showing.
        pad.setIOnPatternListener(pattern, object : PatternLockLayout.IOnPatternListener {
            override fun onPatternSuccess(stage: PatternLockLayout.Stage, patterns: List<LockPatternView.Cell>) = unlock(lock)

            override fun onPatternWrong(stage: PatternLockLayout.Stage) {}

            override fun onForgotPattern() {}
        })
        pad.initView(PatternLockLayout.Stage.Unlock)
        pad.visibility = View.VISIBLE
    }

    /** Removes the lock (opening the notification tapped on it, if any) and ends it. */
    private fun unlock(lock: ScreenLock) {
        // The overlay is hidden first and then stopped with destroy set to true.
        lock.hide()
        lock.onStop(true)
    }

    fun onScreenOn() {
        clock?.setCurrentTime(true)
    }

    /**
     * Turning the screen off closes both the panel and the pad, so the lock comes back showing the
     * clock.
     */
    fun onScreenOff() {
        controlPanel?.visibility = View.GONE
        patternPad?.visibility = View.GONE
    }

    fun onAmoledUI() {
        layout?.background = ColorDrawable(Color.BLACK)
        clock?.toAmoledUI()
    }

    fun onColorUI() {
        // Resources come from the context that initView stored; without it the background is left
        // unchanged.
        val c = context ?: return
        val wallpaper = lockInterface?.getWallpaper(c)
        // When the theme gives no wallpaper, the background falls back to dark grey.
        layout?.background = if (wallpaper != null) BitmapDrawable(c.resources, wallpaper) else ColorDrawable(Color.DKGRAY)
        clock?.toColorUI()
    }

    fun unregister() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that exception is ignored here.
        try {
            context?.unregisterReceiver(timeReceiver)
        } catch (ignored: Exception) {
        }
        // With these fields cleared, the views can be collected and the other methods do nothing
        // until initView runs again.
        context = null
        layout = null
        clock = null
        controlPanel = null
        patternPad = null
    }
}
