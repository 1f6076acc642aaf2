package com.welrovan.smart.android.screenlock

import android.app.Service
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.screenlock.ui.MusicOverlay

/**
 * The service that hosts the lock screen: its notification list, its music card and the end of a
 * lock.
 */
interface ILockerService {
    /**
     * The service doubles as the Context for the lock screen's views and receivers.
     */
    fun getContainerService(): Service

    fun notificationController(): INotificationController

    /**
     * Nullable so a host may offer no music card.
     */
    fun getMusicOverlay(): MusicOverlay?

    fun onUnlock()
}
