/*
 * Implements ScreenLock on an accessibility service. onStart builds the ServiceLayout once through
 * LockScreenViewController, initialises the notification controller with it and adds it to the
 * window through LockOverlay. onStop removes it and, when destroying, also unregisters the
 * controllers, releases the music overlay and reports the unlock. The returned lockView is the
 * shared state: isAdded, brightness, mode changes and notification-click recording all act on it
 * and do nothing while it is null.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.view.WindowManager
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.screenlock.ILockerService
import com.welrovan.smart.android.screenlock.INotificationService
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.locker.LockScreenViewController
import com.welrovan.smart.android.screenlock.locker.ScreenLock
import com.welrovan.smart.android.screenlock.locker.ServiceLayout
import com.welrovan.smart.android.search.utils.FlashlightController

class ScreenLockImplAccess(
    private val lockService: ILockerService
) : ScreenLock {
    /**
     * The cast runs at construction, so a container service of any other type makes the
     * constructor throw.
     */
    private val accessibilityService: CallAccessibilityService = lockService.getContainerService() as CallAccessibilityService
    private val windowManager: WindowManager? = lockService.getContainerService().getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    /**
     * Lazy, but onStop turns the flashlight off on every call, so the first stop creates it.
     */
    private val flashCntrl: FlashlightController by lazy {
        FlashlightController(accessibilityService)
    }
    private var lockView: BaseLockUi? = null
    private val lockUIController = LockScreenViewController()
    private var serviceLayout : ServiceLayout? = null

    /**
     * Clearing serviceLayout makes the next onStart inflate a new layout; lockView itself is kept.
     */
    override fun reset(lp: LockInterface) {
        lockView?.let {LockOverlay.removeViewFromScreen(windowManager, it)}
        serviceLayout = null
    }

    override val isAdded: Boolean
        get() = lockView?.view?.parent != null

    override fun getService(): INotificationService? {
        return NLService.getService()
    }

    /**
     * Needs both the window manager and LockOverlay's layout params; if either is missing, or the
     * update throws, brightness stays unchanged.
     */
    fun updateBrightness(v: Float) {
        windowManager?.let { wm ->
            LockOverlay.getLayoutParam()?.let { lp ->
                try {
                    lp.screenBrightness = v
                    lockView?.view?.let { view ->
                        wm.updateViewLayout(view, lp);
                    }
                }catch (ignored: Exception){}
            }
        }
    }

    override fun onStart(lockInterface: LockInterface) {
        AppExecutors.executeOnMainThread {
            // Guards against adding the overlay twice; the check runs on the main thread with the
            // add, so a second start posted before the first one ran finds the overlay added.
            if (isAdded) {
                logMessage("onStart LockView is Not Null")
                return@executeOnMainThread
            }
            // The layout survives a stop without destroy and is reused here; only a destroying
            // stop or reset() makes a new one.
            if(serviceLayout == null) {
                serviceLayout = lockUIController.initView(accessibilityService, this, lockInterface, lockService.notificationController()) as ServiceLayout
            }
            serviceLayout?.let {
                lockService.notificationController().init(accessibilityService, it, this, lockUIController)
                lockView = LockOverlay.addViewToScreen(accessibilityService, it, windowManager)
                logMessage("onStart")
            } ?: run {
                logMessage("Error adding layer")
            }
        }
    }

    /**
     * The overlay is removed and lockView cleared on every stop; only a destroying stop tears down
     * controllers, music and the lock.
     */
    override fun onStop(destroy: Boolean) {
        logMessage("onStop Called $destroy lockView=${lockView != null}")
        flashCntrl.toggleFlashlight(false)

        lockView?.let {LockOverlay.removeViewFromScreen(windowManager, it)}
        this@ScreenLockImplAccess.lockView = null

        if (destroy) {
            lockService.notificationController().unregister()
            lockUIController.unregister()
            serviceLayout = null

            if(Utilities.ATLEAST_L) {
                lockService.getMusicOverlay()?.release()
            }

            lockService.onUnlock()
        }
    }

    override fun onScreenOn() {
        logMessage("onScreenOn")
        lockUIController.onScreenOn()

    }

    override fun onScreenOff() {
        logMessage("onScreenOff")
        lockUIController.onScreenOff()
    }

    /**
     * Removal goes through BaseLockUi.onRemove, which for LockUI also sends any recorded
     * notification intent.
     */
    override fun hide() {
        lockView?.let{
            windowManager?.let { wm -> it.onRemove(wm) }
            this.lockView = null
        }
    }

    /**
     * Adds the overlay only when it is not already attached; onStart repeats that check on the
     * main thread.
     */
    override fun show(di: LockInterface) {
        if(!isAdded) onStart(di)
    }

    override fun setPendingIntent(pi: PendingIntent?) {
        lockView?.setPendingIntent(pi)
    }
    /**
     * A null bean is ignored, and a bean is recorded only while a lock view exists.
     */
    override fun setNotificationBean(bean: NTBean?) {
        bean?.let { lockView?.setNotificationClick(it) }
    }

    override fun isNull(): Boolean {
        return windowManager==null ||lockView==null
    }



    override fun getFlashlightController(): FlashlightController {
        return this.flashCntrl
    }

    /**
     * AMOLED and COLOR re-theme both the lock view and the notification list; any other mode
     * removes the overlay but leaves lockView set.
     */
    fun updateMode(lockMode: LockMode) {
        lockView?.let {
            when(lockMode) {
                LockMode.AMOLED -> {
                    lockUIController.onAmoledUI()
                    lockService.notificationController().onAmoledUI()
                }
                LockMode.COLOR -> {
                    lockUIController.onColorUI()
                    lockService.notificationController().onColorUI()
                }
                else -> {
                    logMessage("Removing as lockMode updated to: $lockMode")
                    LockOverlay.removeViewFromScreen(windowManager, it)
                }
            }
        } ?: run {
            logMessage("No lock view to update, mode: $lockMode")
        }
    }

    /**
     * Forwards only when the container is a CallAccessibilityService and the device runs Lollipop
     * or later.
     */
    fun onForgetMode(passcode: Boolean) {
        if(lockService.getContainerService() is CallAccessibilityService) {
            val service = lockService.getContainerService() as CallAccessibilityService
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                service.onForgetMode(passcode)
            }
        }
    }

    companion object {
        @JvmStatic
        private fun logMessage(message: String) {
        }
    }
}
