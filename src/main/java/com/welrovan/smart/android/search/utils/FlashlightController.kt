/*
 * Switches the camera flash on and off as a torch. On API 23+ the constructor picks a back-facing
 * camera with a flash through CameraManager, and toggleFlashlight switches torch mode by that id.
 * Below API 23 it opens camera 0 with the old Camera API, sets torch flash mode and runs a
 * preview. On API 34+ callers use setTorchStateToggle34, which keeps its own flag; release chooses
 * between the two paths by API level.
 */
package com.welrovan.smart.android.search.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import com.welrovan.smart.android.Launcher

class FlashlightController(val context: Context) {

    companion object {
        const val ACTION_FLASH_ON = "com.welrovan.smart.android.action.START_FLASHLIGHT"
        const val ACTION_FLASH_OFF = "com.welrovan.smart.android.action.STOP_FLASHLIGHT"
    }

    /**
     * Stays null below API 23, so every use goes through a safe call.
     */
    private val cameraManager by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        } else {
            null
        }
    }

    /**
     * This is "0" after a failed search or below API 23. It stays null when cameras exist but none
     * is back-facing with a flash.
     */
    private var cameraId: String? = null


    private var legacyCamera: Camera? = null
    private var surfaceTexture: SurfaceTexture? = null

    private var torchState: Boolean = false
    /**
     * Set only by setTorchStateToggle34 and kept apart from torchState; release reads it on API
     * 34+.
     */
    var torchState34: Boolean = false

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cameraIds = cameraManager?.cameraIdList ?: arrayOf()
                // Pick the first back-facing camera that has a flash unit
                for (id in cameraIds) {
                    try {
                        val characteristics = cameraManager?.getCameraCharacteristics(id)
                        val hasFlash = characteristics?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                        val isBack = characteristics?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
                        if (hasFlash && isBack) {
                            this.cameraId = id
                            break
                        }
                    } catch (ex: NoSuchMethodError) {
                        // NoSuchMethodError is an Error, not an Exception, so the outer catch
                        // would not handle it.
                        fallbackToLegacy()
                        break
                    }
                }
                if (cameraIds.isEmpty()) {
                    fallbackToLegacy()
                }
            } catch (e: Exception) {
                fallbackToLegacy()
            }
        } else {
            fallbackToLegacy()
        }
    }

    private fun fallbackToLegacy() {
        this.cameraId = "0"
    }

    fun release() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The off request goes out only when this object recorded the torch as on.
            if (torchState34) {
                setTorchStateToggle34(false)
            }
        } else {
            toggleFlashlight(false)
        }
    }

    fun toggleFlashlight(enable: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraId?.let {
                    cameraManager?.setTorchMode(it, enable)
                }
                // The flag follows the request even when cameraId is null and no call is made. If
                // setTorchMode throws, the flag keeps its old value.
                torchState = enable
            } catch (ignored: Exception) {}
        } else {
            if (enable) {
                turnOnLegacyFlash()
            } else {
                turnOffLegacyFlash()
            }
        }
    }

    private fun turnOnLegacyFlash() {
        try {
            // The camera and texture are opened once and reused by later on-calls until
            // turnOffLegacyFlash releases them.
            if (legacyCamera == null) {
                legacyCamera = Camera.open(0)
                surfaceTexture = SurfaceTexture(0)
                // Gives the preview an off-screen target, so startPreview runs without a visible
                // view.
                legacyCamera?.setPreviewTexture(surfaceTexture)
            }
            legacyCamera?.let { camera ->
                val params = camera.parameters
                params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                camera.parameters = params
                camera.startPreview()
            }
            torchState = true
        } catch (e: Exception) {
            // The camera opened before the failure is released, so others can open it.
            legacyCamera?.release()
            legacyCamera = null
            surfaceTexture?.release()
            surfaceTexture = null
            torchState = false
        }
    }

    private fun turnOffLegacyFlash() {
        try {
            legacyCamera?.let { camera ->
                val params = camera.parameters
                params.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera.parameters = params
                camera.stopPreview()
                camera.release()
            }
            surfaceTexture?.release()
        } catch (ignored: Exception) {
        } finally {
            // Clearing in finally means a throw during release still lets the next on-call open a
            // fresh camera.
            legacyCamera = null
            surfaceTexture = null
            torchState = false
        }
    }

    fun isFlashlightAvailable(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                // Opens the default camera only to read its supported modes and releases it. A
                // busy camera makes open throw, so the result is false.
                val cam = Camera.open()
                val params = cam.parameters
                val supportedModes = params.supportedFlashModes
                cam.release()
                supportedModes?.any { it == Camera.Parameters.FLASH_MODE_TORCH } ?: false
            } catch (e: Exception) {
                false
            }
        } else {
            // Here availability only means an id was chosen at construction, and that includes the
            // "0" fallback.
            cameraId != null
        }
    }

    fun getFlashlightStateOn(): Boolean = torchState


    /**
     * Returns true without launching when this app's process is in the foreground. Otherwise it
     * starts Launcher with the action as an extra, and returns false only on a throw, such as a
     * null process list.
     */
    private fun checkAndStartLauncher(action: String): Boolean {
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningApps = activityManager.runningAppProcesses
            for (process in runningApps) {
                if (process.processName == context.packageName && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true
                }
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            val launchIntent = Intent(context, Launcher::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("action", action)
                .setPackage(context.packageName)
            context.startActivity(launchIntent)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    // On API 34+ the torch request is broadcast to the app and the launcher is brought up if it is not in the foreground
    fun setTorchStateToggle34(targetState: Boolean) {
        try {
            // Below API 34 the call does nothing and leaves torchState34 as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val action = if (targetState) ACTION_FLASH_ON else ACTION_FLASH_OFF
                context.sendBroadcast(Intent(action).setPackage(context.packageName))
                // A true result stores the target and a false one leaves the flag unchanged. A
                // thrown exception resets it to false.
                if (checkAndStartLauncher(action)) {
                    torchState34 = targetState
                }
            }
        } catch (e: Exception) {
            torchState34 = false
        }
    }

}
