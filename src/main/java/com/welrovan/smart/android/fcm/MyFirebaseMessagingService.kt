/*
 * Turns Firebase Cloud Messaging pushes into system notifications, using the title, message, id,
 * click link, image and icon read from the data payload. When an image or icon URL is present, the
 * work moves to an IO coroutine scope that loads bitmaps with Glide before posting. Otherwise the
 * notification is posted at once on the calling thread. postNotification picks the tap target: an
 * id opens ThemesActivity with extras, an http link with no id opens a browser view, and anything
 * else opens Launcher. New tokens are uploaded in the same scope, onDestroy cancels that scope,
 * and testNotification posts a fixed sample through an activity's lifecycleScope.
 */
package com.welrovan.smart.android.fcm

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.R
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.utils.toValidBaseFileUrl
import com.welrovan.smart.android.settings.ui.ThemesActivity
import com.welrovan.smart.android.utils.PermissionUtils
import com.welrovan.smart.android.wizard.WelcomeWizard

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyFirebaseMessagingService : FirebaseMessagingService() {

    // Create a service scope for coroutines
    private val serviceScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    // with Glide
    private suspend fun loadBitmap(link: String, w: Int, h: Int): Bitmap? {
        // Only non-empty strings starting with "http" are fetched; any other value yields null, so
        // the notification falls back to a drawable icon and has no big picture.
        if (link.isNotEmpty() && link.startsWith("http")) {
            try {
                // submit().get() blocks until Glide finishes or fails, and a failure surfaces as
                // an exception caught below.
                return withContext(Dispatchers.IO) { // ✅ Ensures background execution
                    Glide.with(applicationContext)
                        .asBitmap()
                        .load(link)
                        .submit()
                        .get()
                }
            } catch (e: CancellationException) {
                // A cancelled scope ends the posting too.
                throw e
            } catch (e: Exception) {
                // A failed load does not stop the notification; postNotification treats null as no
                // image.
                return null
            }
        }
        return null
    }


    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from FCM.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Check if message contains a data payload.
        if (message.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + message.data)
            try {
                // Get the notification data
                val title = message.data["title"] ?: message.notification?.title ?: ""
                val msg = message.data["msg"] ?: message.notification?.body ?: ""
                // An empty id sends the tap to Launcher or a browser instead of ThemesActivity,
                // and picks the message channel.
                val id = message.data["id"] ?: ""
                val link = message.data["clickAction"] ?: ""
                // The "image" and "icon" values are trimmed and made full file URLs.
                val bigImage = (message.data["image"] ?: "").trim().toValidBaseFileUrl()
                val largeIcon = (message.data["icon"] ?: "").trim().toValidBaseFileUrl()
                val type = message.data["type"] ?: ""

                // Log notification received
                val notificationId = id.ifEmpty { "no_id" }
                Crash.logEventTheme("PushNotification", "MyFirebaseMessagingService", notificationId)

                // IF NEED TO HANDLE NOTIFICATION DATA MANUALLY
                if (bigImage.isNotEmpty() || largeIcon.isNotEmpty()) {
                    // onMessageReceived returns before this coroutine posts, so the notification
                    // appears only after both downloads settle.
                    serviceScope.launch {
                        try {
                            // Load the icon, then the full-width picture
                            val iconBit = loadBitmap(largeIcon, 96, 96)

                            // Example: a 1080-pixel-wide screen gives widthFull 1080 and a
                            // requested 1080x540 picture.
                            val widthFull = applicationContext.resources.displayMetrics.widthPixels
                            val bigImageBit = loadBitmap(bigImage, widthFull, widthFull / 2)
                            // Runs on an IO thread; a missing permission makes postNotification
                            // return quietly rather than throw.
                            postNotification(this@MyFirebaseMessagingService, title, msg, iconBit, bigImageBit, id, type, link)
                        } catch (ex: Exception) {
                            Log.e("FCM", "Error while posting notification", ex)
                        }
                    }
                } else {
                    // Handle the notification payload
                    try {
                        // No image or icon URL, so there is nothing to download and posting
                        // happens synchronously here.
                        postNotification(this@MyFirebaseMessagingService, title, msg, null, null, id, type, link)
                    } catch (ex: Exception) {
                        Log.e("FCM", "Error while posting notification", ex)
                    }
                }
            } catch (e: Exception) {
            }
            // Returning here means the notification-payload branch below only runs for messages
            // with an empty data map.
            return

        }

        // Check if message contains a notification payload.
        message.notification?.let {
            try {
                // A notification-only message is just logged; no notification is posted by this
                // code.
                Log.d(TAG, "Message notification : " + it.title + " - " + it.body)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Called if the FCM registration token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the FCM registration token
     * is initially generated so this is where you would retrieve the token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        try {
            // The upload runs in serviceScope, so onNewToken returns at once, and cancellation in
            // onDestroy stops an upload still in flight.
            serviceScope.launch {
                DyApiService.updateFirebaseToken(applicationContext, token)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        try {
            // Cancelling stops pending bitmap loads; loadBitmap rethrows CancellationException, so
            // a cancelled load never reaches postNotification.
            serviceScope.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MessagingService"

        // Function to simulate receiving a notification
        fun testNotification(context: FragmentActivity) {
            try {
                // Handle the notification payload
                val title = "Theme That Feel Yous"
                val msg = "Message Body test to click test"
                val id = "0b10c2ebd6"
                val type = "theme"
                val link = "https://www.share.example/share.php?id=com.welrovan.smart.android&referrer=utm_source%3Dfcm%26utm_medium%3Dnotification%26utm_content%3D0b10c2ebd6%26utm_campaign%3Dopen"
                val bigImage = "https://files.example/uploads/themes/webp/2025/03/17/1742203518367-promo.webp"
                val largeIcon = "https://files.example/uploads/themes/webp/2025/03/17/1742203518367-icon.webp"
                val notificationId = id.ifEmpty { "no_id" }

                if (bigImage.isNotEmpty() || largeIcon.isNotEmpty()) {
                    val appContext = context.applicationContext
                    // lifecycleScope ties the work to the activity, so leaving it cancels the
                    // download. Glide and the notification get the application context so the
                    // activity itself is not held.
                    context.lifecycleScope.launch {
                        try {
                            // First load the icon Bitmap (if available)
                            val iconBit = loadBitmap(appContext, largeIcon, 96, 96)
                            val widthFull = appContext.resources.displayMetrics.widthPixels
                            val bigImageBit = loadBitmap(appContext, bigImage, widthFull, widthFull / 2)
                            postNotification(appContext, title, msg, iconBit, bigImageBit, id, type, link)
                        } catch (ex: Exception) {
                            Log.e("FCM", "Error while posting notification", ex)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Companion counterpart of the instance loadBitmap, taking the context explicitly because
         * the companion has no applicationContext.
         */
        private suspend fun loadBitmap(context: Context, link: String, w: Int, h: Int): Bitmap? {
            if (link.isNotEmpty() && link.startsWith("http")) {
                try {
                    return withContext(Dispatchers.IO) { // ✅ Ensures background execution
                        Glide.with(context)
                            .asBitmap()
                            .load(link)
                            .submit()
                            .get()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return null
                }
            }
            return null
        }

        /**
         * Callers wrap this in try/catch; exceptions from building or posting propagate to them.
         */
        @Throws(Exception::class)
        fun postNotification(context: Context, title: String, messageBody: String, icon: Bitmap?, image: Bitmap?, id: String, type: String?, click: String) {
            // When PermissionUtils.ATLEAST_T is true and POST_NOTIFICATIONS is not granted,
            // nothing is posted and no error is raised.
            if (PermissionUtils.ATLEAST_T && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            val hasId = id.isNotEmpty()
            val targetActivity = if (hasId) ThemesActivity::class.java else Launcher::class.java
            var clickIntent = Intent(context, targetActivity)
            if (!hasId && click.isNotEmpty() && click.startsWith("http")) {
                val uri: Uri = Uri.parse(click)
                clickIntent = Intent(Intent.ACTION_VIEW, uri) // LAUNCH BROWSER
            } else if (click.isNotEmpty()) {
                clickIntent.data = Uri.parse(click)
            } else {
                clickIntent.setPackage(context.packageName)
            }
            // ThemesActivity receives the id, type and source tag only when an id exists; browser
            // and Launcher intents carry no extras.
            if (hasId) {
                clickIntent.apply {
                    putExtra("ID", id)
                    putExtra("TYPE", type)
                    putExtra("FROM", "PROMO_NOTIFICATION")
                }
            }
            // NEW_TASK is needed because the context may be a service or application context;
            // CLEAR_TASK makes the target start a fresh task. These flags also apply to the
            // browser intent.
            clickIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

            // The request code is title.hashCode(), and notify() below uses the same value as the
            // notification id. A second push with the same title replaces the visible
            // notification. With FLAG_UPDATE_CURRENT it also overwrites the extras of the earlier
            // PendingIntent.
            val clickPendingIntent: PendingIntent = PendingIntent.getActivity(
                context,
                title.hashCode(),
                clickIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                else PendingIntent.FLAG_UPDATE_CURRENT
            )
            // On O and above, the channel comes from WelcomeWizard.getNotificationChannelId,
            // called with the theme pair when hasId and the message pair otherwise; older builders
            // take no channel.
            val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context, if (hasId) WelcomeWizard.getNotificationChannelId(context.applicationContext, "theme_notifications", "Theme Recommendations") else WelcomeWizard.getNotificationChannelId(context.applicationContext, "message", "Important Message"))
            } else {
                NotificationCompat.Builder(context.applicationContext)
            }
            // Without a downloaded icon, the large icon is a bundled drawable chosen by hasId.
            builder.setLargeIcon(icon ?: BitmapFactory.decodeResource(context.resources, if (hasId) com.welrovan.smart.android.core.R.drawable.app_launcher_theme else R.drawable.ic_settings_theme))
            builder.setContentIntent(clickPendingIntent)
                .setSmallIcon(R.drawable.ic_settings_theme)
                .setContentTitle(title)
                .setContentText(messageBody)
            // BigPictureStyle is applied only when the picture loaded; the title and body are
            // repeated as the expanded header and summary.
            if (image != null) { // EXPAND NOTIFICATION WITH IMAGE
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(image)
                        .setBigContentTitle(title)
                        .setSummaryText(messageBody)
                )
            }
            // The notification is dismissed when tapped.
            builder.setAutoCancel(true)
            // ATLEAST_M selects the typed getSystemService overload; otherwise the service is
            // fetched by name and cast.
            val notificationManager = if (PermissionUtils.ATLEAST_M) {
                context.getSystemService(NotificationManager::class.java)
            } else {
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            // This uses the same title hash as the PendingIntent request code, so equal titles
            // share one notification slot.
            notificationManager.notify(title.hashCode(), builder.build())
        }
    }
}
