package com.welrovan.smart.android.core.blur

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.utils.ThemeColors
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * Keeps the current wallpaper and its blurred copy under files/blur/.
 */
object BlurImageTask {

    /** Reads the system wallpaper and stores it again, unless it is the one stored last. */
    @JvmStatic
    fun fetchAndUpdateWallpaper(context: Context) {
        if (ImageUtils.isMyWallpaperId(context)) return
        val bitmap = try {
            WallpaperManager.getInstance(context).getWallpaperFile(WallpaperManager.FLAG_SYSTEM)?.use {
                BitmapFactory.decodeFileDescriptor(it.fileDescriptor)
            }
        } catch (e: SecurityException) {
            null
        } ?: return
        ImageUtils.setWallpaperId(context, bitmap)
    }

    /** Saves the wallpaper and its blurred copy off the main thread, then calls back on it. */
    fun updateWallpaper(context: Context, bitmap: Bitmap, onComplete: suspend () -> Unit) {
        ImageUtils.isWallpaperBlurInProgress = true
        AppExecutors.executeOnIoThread {
            try {
                ImageUtils.saveBitmap(bitmap, File(ImageUtils.getWallpaperFilePath(context)))
                ImageUtils.blurBitmap(context, bitmap.copy(Bitmap.Config.ARGB_8888, true), ImageUtils.getBlurFilePath(context))
                // the news cards take their colours from the new wallpaper
                val id = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).getInt("wallpaper_id", 0)
                ThemeColors.updateColorsByBitmap(context, bitmap, id) {}
            } finally {
                ImageUtils.isWallpaperBlurInProgress = false
            }
            MainScope().launch { onComplete() }
        }
    }
}
