package com.welrovan.smart.android.screenlock.ui

import android.accessibilityservice.AccessibilityService
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import androidx.core.content.ContextCompat

import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.lock.PatternActivity
import com.welrovan.smart.android.screenlock.ILockerService
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.settings.LockSetting

/**
 * The base of the app's accessibility service, which hosts the lock screen. Once the system
 * connects it, it loads the lock theme pack that the lock screen is drawn with; with the lock
 * enabled, the screen going off puts the lock over whatever is open.
 */
abstract class CallAccessibilityService : AccessibilityService(), ILockerService {

    var controller: INotificationController? = null

    /** The lock theme pack, null until loaded. */
    var lockPack: LockInterface? = null
        /**
         * Set only by loadLockPack's callback, which may pass null.
         */
        private set

    private var screenLock: ScreenLockImplAccess? = null
    private var musicOverlay: MusicOverlay? = null
    /**
     * Guards against a repeated onServiceConnected registering twice and against onDestroy
     * unregistering a receiver that was never registered, which throws.
     */
    private var screenReceiverRegistered = false

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // The lock is put up on screen off, so it is already in place at the next wake.
                Intent.ACTION_SCREEN_OFF -> showLock()
                Intent.ACTION_SCREEN_ON -> screenLock?.onScreenOn()
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Until this callback runs lockPack is null, and showLock does nothing.
        loadLockPack { lockPack = it }
        if (!screenReceiverRegistered) {
            // SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime.
            val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            screenReceiverRegistered = true
        }
    }

    override fun onDestroy() {
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver)
            screenReceiverRegistered = false
        }
        // The lock ends for good with the service.
        screenLock?.onStop(true)
        super.onDestroy()
    }

    private fun showLock() {
        val pack = lockPack ?: return
        if (!LockSetting.get().isLockScreenEnable) return
        // One lock is made lazily and reused on every screen off.
        val lock = screenLock ?: ScreenLockImplAccess(this).also { screenLock = it }
        lock.onScreenOff()
        lock.show(pack)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    abstract fun initNotificationController(): INotificationController

    abstract fun lockScreen()

    abstract fun loadLockPack(callback: (LockInterface?) -> Unit)

    override fun getContainerService(): Service = this

    /**
     * While controller is unset, each call makes a new controller, and it is not stored here.
     */
    override fun notificationController(): INotificationController = controller ?: initNotificationController()

    override fun getMusicOverlay(): MusicOverlay? {
        // Made once and kept for the life of the service.
        if (musicOverlay == null) musicOverlay = MusicOverlay(this)
        return musicOverlay
    }

    override fun onUnlock() {
        logMessage("unlocked")
    }

    /** An incoming call: the lock steps aside so that the call can be answered. */
    fun onNewNotification(key: String, callIntent: PendingIntent?) {
        logMessage("call $key")
        // Only a lock that is added is stopped, with destroy false so it can return.
        screenLock?.takeIf { it.isAdded }?.onStop(false)
    }

    /** The passcode or pattern was forgotten: the recovery pattern screen checks the user. */
    fun onForgetMode(passcode: Boolean) {
        // Without FLAG_ACTIVITY_NEW_TASK an activity cannot be started from a service context. The
        // extra is true for a forgotten pattern and false for a passcode.
        startActivity(Intent(this, PatternActivity::class.java)
            .putExtra("verify_n_create", !passcode)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    protected fun logMessage(message: String) {
        Log.d("CallAccessibilityService", message)
    }
}
