package com.welrovan.smart.android.screenlock

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.service.notification.StatusBarNotification
import com.welrovan.smart.android.R
import com.welrovan.smart.android.settings.LockSetting

/**
 * One notification as the lock screen shows it.
 */
data class NTBean(
    val mId: Int,
    val mKey: String,
    val packageName: String,
    val pIntent: PendingIntent?,
    val title: String?,
    val text: String?,
    val postTime: Long,
    val appName: String,
    val isClearable: Boolean
)

/**
 * The bean of a notification for the lock screen, or null when the lock settings leave it out
 * (ongoing ones unless allowed). With hidden contents the text is replaced.
 */
fun shouldPostedNotification(sbn: StatusBarNotification, context: Context, appName: String): NTBean? {
    /**
     * If the settings cannot be read they count as null, so ongoing notifications are dropped and
     * the text is shown as posted.
     */
    val setting = try {
        LockSetting.get()
    } catch (e: Exception) {
        null
    }
    if (sbn.isOngoing && setting?.isNotificationOnGoingEnabled != true) return null
    val extras = sbn.notification.extras
    /**
     * A notification without a title shows the app name instead.
     */
    val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: appName
    /**
     * Hidden contents replace only the text; the title stays visible.
     */
    val text = if (setting?.isNotificationHideEnabled == true) context.getString(R.string.lock_notification_hidden)
    else extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * The key is what removals are matched on later.
     */
    return NTBean(sbn.id, sbn.key, sbn.packageName, sbn.notification.contentIntent, title, text,
        sbn.postTime, appName, sbn.isClearable)
}
