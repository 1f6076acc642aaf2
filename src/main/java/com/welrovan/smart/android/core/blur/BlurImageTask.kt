package com.welrovan.smart.android.core.blur

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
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
        // Nothing to do when the stored id matches the current wallpaper.
        if (ImageUtils.isMyWallpaperId(context)) return
        val bitmap = try {
            // Closes the descriptor after decoding; a null file or decode failure ends here
            // without storing.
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
        // Set before queueing, so it is true while the task waits; finally clears it even when
        // saving fails.
        ImageUtils.isWallpaperBlurInProgress = true
        AppExecutors.executeOnIoThread {
            try {
                ImageUtils.saveBitmap(bitmap, File(ImageUtils.getWallpaperFilePath(context)))
                // Blurs a mutable ARGB copy, so the bitmap passed in stays intact for the colours
                // below.
                ImageUtils.blurBitmap(context, bitmap.copy(Bitmap.Config.ARGB_8888, true), ImageUtils.getBlurFilePath(context))
                // the news cards take their colours from the new wallpaper
                val id = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).getInt("wallpaper_id", 0)
                ThemeColors.updateColorsByBitmap(context, bitmap, id) {}
            } finally {
                ImageUtils.isWallpaperBlurInProgress = false
            }
            // Reached only when saving did not throw.
            MainScope().launch { onComplete() }
        }
    }

    /**
     * The colour of the lock screen's notifications for the wallpaper: its average colour over a
     * grid of samples, 0 when it has no visible pixel.
     */
    @JvmStatic
    fun getLockColor(bitmap: Bitmap): Int {
        // Long sums, so many samples of 255 can't overflow.
        var red = 0L
        var green = 0L
        var blue = 0L
        var count = 0
        // About 16 samples per side: a 1920 px height steps by 120. maxOf keeps the step at 1 for
        // bitmaps under 16 px, since a step of 0 throws.
        for (y in 0 until bitmap.height step maxOf(1, bitmap.height / 16)) {
            for (x in 0 until bitmap.width step maxOf(1, bitmap.width / 16)) {
                val pixel = bitmap.getPixel(x, y)
                // Fully transparent pixels are skipped; partly transparent ones count in full.
                if (Color.alpha(pixel) == 0) continue
                red += Color.red(pixel)
                green += Color.green(pixel)
                blue += Color.blue(pixel)
                count++
            }
        }
        // 0 is transparent black.
        if (count == 0) return 0
        return Color.rgb((red / count).toInt(), (green / count).toInt(), (blue / count).toInt())
    }
}
