/*
 * Keeps a blurred, downscaled copy of a bitmap and related wallpaper files under the app's private
 * "blur" folder, and records which system wallpaper they belong to. The setWallpaperId overloads
 * read the current system wallpaper id (Android 12 and up), store it under "wallpaper_id" in the
 * "wallpaper" preferences, then pass the bitmap to BlurImageTask.updateWallpaper with a completion
 * callback. isMyWallpaperId compares that stored id with the live one, and getBlurBitmap relies on
 * it on Android 13 and up. blurBitmap shrinks the source with buildScaleBitmap, passes it to
 * BlurKit.blur and writes the result as a JPEG through saveBitmap.
 */
package com.welrovan.smart.android.core.blur

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageUtils {

    const val BLUR_RADIUS = 18
    /**
     * Fraction of each side kept before blurring, so a 1080x2400 source becomes 324x720.
     */
    const val SCALE = 0.3f

    @JvmStatic
    fun setWallpaperId(context: Context, bitmap: Bitmap) {
        // Below Android 12 this overload stores nothing, so any id saved earlier stays in place.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            val wallpaperId = try {
                val wallpaperManager = WallpaperManager.getInstance(context)
                if (wallpaperManager.isWallpaperSupported) {
                    wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)

                } else 0
            } catch (e: Throwable) {
                // An unsupported manager and any thrown error both map to 0, so a stored 0 means
                // the id could not be read.
                0
            }
            // commit writes synchronously, so the id is on disk before updateWallpaper starts.
            context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
                .edit().putInt("wallpaper_id", wallpaperId).commit()
        }

        BlurImageTask.updateWallpaper(context,bitmap){}
    }

    @JvmStatic
    fun setWallpaperId(context: Context, bitmap: Bitmap, runnable: Runnable) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            val wallpaperId = try {
                val wallpaperManager = WallpaperManager.getInstance(context)
                if (wallpaperManager.isWallpaperSupported) {
                    wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
                } else 0
            } catch (e: Throwable) {
                0
            }
            context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
                .edit().putInt("wallpaper_id", wallpaperId).commit()
        }

        // Same as the overload above, except the Runnable runs from the completion callback.
        BlurImageTask.updateWallpaper(context,bitmap){runnable.run()}
    }

    fun setWallpaperId(context: Context, bitmap: Bitmap, onComplete: suspend (Int)->Unit) {
        val wallpaperId = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            try {
                val wallpaperManager = WallpaperManager.getInstance(context)
                if (wallpaperManager.isWallpaperSupported) {
                    wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)

                } else 0
            } catch (e: Throwable) {
                0
            }
        }else{
            // Unlike the other overloads, older versions store 0 here, replacing any earlier id.
            0;
        }
        context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
            .edit().putInt("wallpaper_id", wallpaperId).commit()

        // The callback receives the same id that was just stored.
        BlurImageTask.updateWallpaper(context,bitmap){onComplete(wallpaperId)}
    }

    // True when the current system wallpaper is the one whose id was stored last.
    fun isMyWallpaperId(context: Context):Boolean{
        val preference = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
        val preWallpaperId = preference.getInt("wallpaper_id", -1)
        // -1 is the default for a missing key, so nothing stored, or Android below 12, gives
        // false.
        if (preWallpaperId != -1 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            val wallpaperId = try {
                val wallpaperManager = WallpaperManager.getInstance(context)
                if (wallpaperManager.isWallpaperSupported) {
                    wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)

                } else 0
            } catch (e: Throwable) {
                0
            }
            // A stored 0 matches whenever the current lookup also fails or is unsupported, since
            // both sides then read 0.
            return preWallpaperId == wallpaperId
        }

        return false;
    }
    fun blurBitmap(c: Context, bitmap: Bitmap?, dstPath: String): Boolean {
        try {
            // Every failure path returns false; exceptions are printed and also end in false.
            if (bitmap == null || bitmap.isRecycled) return false

            val smallBitmap = buildScaleBitmap(bitmap, SCALE) ?: return false
            // Only a mutable scaled copy is handed to the blur step.
            if (!smallBitmap.isMutable) return false

            val blurBitmap = BlurKit.blur(c, smallBitmap, BLUR_RADIUS)
            if (blurBitmap.isRecycled) return false

            val saved = saveBitmap(blurBitmap, File(dstPath))

            // The blurred bitmap is recycled after saving, so callers must reload the file rather
            // than keep a reference.
            if (!blurBitmap.isRecycled) blurBitmap.recycle()

            return saved
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    @JvmStatic
    fun buildScaleBitmap(bitmap: Bitmap?, scale: Float): Bitmap? {
        if (bitmap == null || bitmap.isRecycled) return null
        val newWidth = (bitmap.width * scale).toInt()
        val newHeight = (bitmap.height * scale).toInt()
        // Sides truncate toward zero: a 3-pixel-wide source at 0.3 gives 0 and returns null.
        if (newWidth <= 0 || newHeight <= 0) return null

        // The last argument false turns off filtering, so pixels are picked without smoothing.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)
    }

    @JvmField
    var isWallpaperBlurInProgress = false

    @JvmStatic
    fun getBlurBitmap(c: Context): Bitmap? {
        // From Android 13 a blur file is only returned while the wallpaper id still matches the
        // stored one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!isMyWallpaperId(c)) return null
        }

        val file = File(getBlurFilePath(c))
        // decodeFile may still return null for an unreadable file.
        if (!file.exists()) return null
        return try {
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun getWallpaperBitmap(c: Context): Bitmap? {
        if (!File(getWallpaperFilePath(c)).exists()) return null
        return try {
            BitmapFactory.decodeFile(getWallpaperFilePath(c))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each path getter creates the "blur" folder as a side effect, so callers can write to the
     * returned path directly.
     */
    fun getBlurFilePath(context: Context): String {
        val dir = File(context.filesDir, "blur")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "blur.jpg").absolutePath
    }

    fun getTempBlurFilepath(context: Context): String {
        val dir = File(context.filesDir, "blur")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "temp_blur.jpg").absolutePath
    }

    fun getTempWallpaperFilePath(c: Context): String {
        val dir = File(c.filesDir, "blur")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "temp_current_wallpaper.jpg").absolutePath
    }


    fun getWallpaperFilePath(c: Context): String {
        val dir = File(c.filesDir, "blur")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "current_wallpaper.jpg").absolutePath
    }

    fun removeBlurFilePath(c: Context) {
        val pBlur: String = getBlurFilePath(c)
        if (pBlur.isNotEmpty()) {
            val fBlur = File(pBlur)
            if (fBlur.exists() && fBlur.isFile) fBlur.delete()
        }
    }

    fun removeWallpaperFilePath(c: Context) {
        val pWallpaper = getWallpaperFilePath(c)
        if (pWallpaper.isNotEmpty()) {
            val fWallpaper = File(pWallpaper)
            if (fWallpaper.exists() && fWallpaper.isFile) fWallpaper.delete()
        }
    }

    /**
     * Returns compress's own result; an exception while opening or writing gives false.
     */
    fun saveBitmap(bitmap: Bitmap, file: File): Boolean {
        Log.d("ImageUtils", "Saving bitmap to ${file.absolutePath}")
        var strm: FileOutputStream? = null
        return try {
            strm = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, strm)
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        } finally {
            try {
                strm?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
