/*
 * Turns two app-internal broadcast actions into system global actions: one locks the screen and
 * the other opens the recents screen. On API 28 and later, connecting the service registers a
 * receiver for these actions once, and destroying the service unregisters it under the same API
 * check. The registered flag keeps these two steps paired. The service also picks a notification
 * controller by platform level. It loads the lock pack on an IO thread and passes it to the
 * callback on the main thread.
 */
package com.welrovan.smart.android.applock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.diy.themepack.BaseThemeHelper
import com.welrovan.smart.android.diy.themepack.LockPack
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.screenlock.locker.NotificationViewController
import com.welrovan.smart.android.screenlock.ui.CallAccessibilityService
import com.welrovan.smart.android.screenlock.ui.NotificationControllerCompat
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.LockSetting

import java.util.concurrent.atomic.AtomicBoolean

class LockAccessibilityService : CallAccessibilityService() {

    /**
     * True from the start of a registration attempt until unregister or a failed attempt; it stops
     * a second connect from registering the receiver twice.
     */
    private val registered = AtomicBoolean(false)

    override fun onServiceConnected() {
        super.onServiceConnected()
        AccessibilityUtils.setServiceRunningBind(true)
        // The lock-screen global action only exists from API 28
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            register()
        }
    }

    private fun register() {
        try {
            // getAndSet returns the previous value, so only the first caller continues. The flag
            // is set before the receiver is registered, so a failure below must clear it.
            if (registered.getAndSet(true))
                return
            // Settings are loaded before the receiver is registered, so a broadcast cannot reach
            // the handlers before they exist.
            AppSettings.get(applicationContext)
            LockSetting.init(applicationContext)
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN")
            intentFilter.addAction("com.welrovan.smart.android.lock.ACTION_RECENT")
            ThemeUtils.registerReceiver(this, receiver, intentFilter, false)
        } catch (e: Exception) {
            // Clearing the flag lets a later onServiceConnected try registering again.
            registered.set(false)
        }
    }

    override fun onInterrupt() {

    }

    override fun onDestroy() {
        AccessibilityUtils.setServiceRunningBind(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            unregister()
        }
        super.onDestroy()
    }

    private fun unregister() {
        if (registered.get()) {
            try {
                // The flag is cleared before unregisterReceiver, so the service counts as
                // unregistered even if that call throws.
                registered.set(false)
                unregisterReceiver(receiver)
            } catch (e: Exception) {

            }
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or action maps to an empty string, which matches no branch, so the
            // broadcast is ignored.
            when (intent?.action ?: "") {
                "com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN" -> {
                    lockScreen()
                }
                "com.welrovan.smart.android.lock.ACTION_RECENT" -> {
                    showRecentScreen()
                }
            }
        }
    }

    override fun initNotificationController(): INotificationController {
        // The choice depends on Utilities.ATLEAST_O. The result is stored in the inherited
        // controller field and returned non-null.
        controller = if (Utilities.ATLEAST_O) NotificationControllerCompat(this) else NotificationViewController(this)
        return controller!!
    }

    override fun lockScreen() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
            }
        } catch (e: Exception) {

        }
    }
    /**
     * The callback runs only when a factory was built. If the factory is null, nothing is posted
     * and the callback is never invoked.
     */
    override fun loadLockPack(callback: (LockInterface?) -> Unit) {
        AppExecutors.executeOnIoThread {
            logMessage("Starting ...load lock Pack")
            // initLock runs before LockSetting.getLock() is read on the next line.
            val iconPackName = LockSetting.initLock(this).iconPack
            val iconPackType = LockSetting.getLock().iconPackType
            logMessage("Icon pack :$iconPackName type:$iconPackType")
            val baseThemeHelper = BaseThemeHelper.getThemeHelperInstance(this, iconPackName, iconPackType)
            logMessage("Parsing the lockPack")
            val lockPackFactory = LockPack.getLockPackFactory(baseThemeHelper)
            logMessage("LockPack Loaded: ${lockPackFactory != null}")
            if (lockPackFactory != null) {
                AppExecutors.executeOnMainThread {
                    callback(lockPackFactory)
                }
            }
        }
    }

    /**
     * Gated on API 28 like lockScreen, and any exception from the global action is swallowed.
     */
    fun showRecentScreen() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                performGlobalAction(GLOBAL_ACTION_RECENTS)
            }
        } catch (e: Exception) {

        }
    }
}
