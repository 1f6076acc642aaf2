package com.welrovan.smart.android.screenlock.ui

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.accessibility.AccessibilityEvent

import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.screenlock.locker.INotificationController

/**
 * The base of the app's accessibility service, which hosts the lock screen. Once the system
 * connects it, it loads the lock theme pack that the lock screen is drawn with.
 */
abstract class CallAccessibilityService : AccessibilityService() {

    var controller: INotificationController? = null

    /** The lock theme pack, null until loaded. */
    var lockPack: LockInterface? = null
        private set

    override fun onServiceConnected() {
        super.onServiceConnected()
        loadLockPack { lockPack = it }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    abstract fun initNotificationController(): INotificationController

    abstract fun lockScreen()

    abstract fun loadLockPack(callback: (LockInterface?) -> Unit)

    protected fun logMessage(message: String) {
        Log.d("CallAccessibilityService", message)
    }
}
