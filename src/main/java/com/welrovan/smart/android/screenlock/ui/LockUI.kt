/*
 * Wraps a ServiceLayout as the lock overlay view and, when that view is taken off the window
 * manager, sends the notification PendingIntent recorded while the overlay was shown.
 * setNotificationClick stores both the intent and its NTBean, and onRemove removes the view and
 * then calls executePendingIntent. After a send, whether it succeeds or fails, the notification is
 * cleared through NLService when the owning service is a CallAccessibilityService, and the stored
 * fields are reset so the same intent is not sent again.
 */
package com.welrovan.smart.android.screenlock.ui

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import com.welrovan.smart.android.screenlock.INotificationService
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.locker.ServiceLayout

class LockUI(
    private val context: Service,
    private val serviceLayout: ServiceLayout,
) : BaseLockUi {

    /**
     * Intent to send on the next removal; null means removal only takes the view down.
     */
    private var pendingIntent: PendingIntent? = null
    /**
     * Notification behind pendingIntent, kept so it can be cleared from NLService after the send.
     */
    private var bean: NTBean? = null

    private val handler = Handler(Looper.getMainLooper())

    override val view: ViewGroup
        get() = serviceLayout

    /**
     * Removal comes before the send, and both share one catch: if removeView throws, the send is
     * skipped and the recorded intent stays in place for a later removal.
     */
    override fun onRemove(windowManager: WindowManager) {
        try {
            windowManager.removeView(serviceLayout)
            if(pendingIntent != null) {
                executePendingIntent()
            }
        } catch (ignored: Exception) {}
    }

    /**
     * Replaces only the intent and leaves any earlier bean, so a later send clears whichever bean
     * was last recorded.
     */
    override fun setPendingIntent(pi: PendingIntent?) {
        this.pendingIntent = pi
    }

    override fun setNotificationClick(bean: NTBean) {
        this.pendingIntent = bean.pIntent
        this.bean = bean
    }
    /**
     * Sends the recorded intent, then clears its notification and resets both fields; nothing
     * happens when no intent is recorded.
     */
    @SuppressLint("NewApi")
    private fun executePendingIntent() {
        println("executePendingIntent=> ${pendingIntent != null} ${bean?.title}")
        pendingIntent?.let { pi ->
            try {
                // Immutable intents on S and later are sent with an OnFinished callback on the
                // main-thread handler; send itself starts the activity as the notification's app,
                // and the callback only clears what was recorded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pi.isImmutable) {
                    // In this branch the fields are reset only inside the OnFinished callback on
                    // the main looper, so the intent stays recorded until that callback runs; bean
                    // is reset here only when context is a CallAccessibilityService.
                    pi.send(
                        context,
                        2,
                        null,
                        { sentIntent, intent, resultCode, resultData, resultExtras ->
                            this.pendingIntent = null
                            if(context is CallAccessibilityService) {
                                bean?.let{NLService.getService()?.onClear(it.mId, it.mKey, it.packageName);}
                                bean = null
                            }
                        },
                        handler
                    )
                } else {
                    // On older releases, or for mutable intents, send() returns before the state
                    // is cleared, so the reset happens at once on this thread.
                    pi.send()
                    if(context is CallAccessibilityService) {
                        bean?.let{NLService.getService()?.onClear(it.mId, it.mKey, it.packageName);}
                    }
                    bean = null
                    this.pendingIntent = null
                }
            } catch (e: Exception) {
                // A failed send still clears the notification and drops both fields, so a broken
                // intent is not retried on the next removal.
                Log.e("LockUI", "Failed to send PendingIntent: ${e.message}")

                try {
                    if(context is CallAccessibilityService) {
                        bean?.let{NLService.getService()?.onClear(it.mId, it.mKey, it.packageName);}
                    }
                    bean = null
                    this.pendingIntent = null
                } catch (ignored: Exception) {}
            }
        }
    }

}
