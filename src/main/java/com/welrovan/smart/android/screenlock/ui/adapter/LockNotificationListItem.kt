/*
 * Defines the closed set of lock-screen list rows (music player, app header and notification),
 * each giving a Long id built from hashes.
 */
package com.welrovan.smart.android.screenlock.ui.adapter

import android.os.Build
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.ui.MusicOverlay

sealed class LockNotificationListItem {
    /**
     * Data-class subclasses that do not override this get an id from their equals-based hashCode.
     */
    open val id: Long get() = hashCode().toLong()

    data class MusicPlayer(val musicOverlay: MusicOverlay) : LockNotificationListItem() {
        override val id: Long
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) musicOverlay.hashCode()
                .toLong() else hashCode().toLong()
    }

    data class Header(val key: LockPackageUserKey, val appName: String, val time: Long) :
        LockNotificationListItem() {
        /**
         * The id depends only on the package name, so headers that differ in app name or time keep
         * the same id.
         */
        override val id: Long
            get() = key.packageName.hashCode().plus(key.packageName.length).toLong()
    }

    data class Notification(
        val key: LockPackageUserKey, val notification: NTBean, val isLast: Boolean
    ) : LockNotificationListItem() {
        override val id: Long
            get() = notification.mKey.hashCode().plus(notification.mKey.length).toLong()
    }
}
