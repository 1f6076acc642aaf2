/*
 * Declares what the lock service and the view controller call on the lock overlay: showing and
 * hiding it with a lock theme, start and stop, screen changes, the notification service, what to
 * open afterwards, and the torch.
 */
package com.welrovan.smart.android.screenlock.locker

import android.app.PendingIntent
import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.screenlock.INotificationService
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.search.utils.FlashlightController

/**
 * The lock screen's overlay: shown with a lock theme, hidden on unlock.
 */
interface ScreenLock {
    val isAdded: Boolean

    fun reset(lp: LockInterface)

    fun getService(): INotificationService?

    fun onStart(lockInterface: LockInterface)

    /**
     * Unlocking and the host service's destruction pass true; an incoming call passes false.
     */
    fun onStop(destroy: Boolean)

    fun onScreenOn()

    fun onScreenOff()

    fun hide()

    fun show(di: LockInterface)

    fun setPendingIntent(pi: PendingIntent?)

    fun setNotificationBean(bean: NTBean?)

    fun isNull(): Boolean

    fun getFlashlightController(): FlashlightController
}
