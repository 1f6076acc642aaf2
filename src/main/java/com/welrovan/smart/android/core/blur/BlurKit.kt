package com.welrovan.smart.android.core.blur

import android.content.Context
import android.graphics.Bitmap

/**
 * Blurs bitmaps in place: three passes of a box blur in each direction, close to a gaussian blur
 * of the given radius.
 */
object BlurKit {

    fun blur(context: Context, bitmap: Bitmap, radius: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // Three box passes stand in for one gaussian, so each pass uses a third of the radius, at
        // least 1. For example, radius 9 gives box 3, which averages up to 7 pixels per pass.
        val box = maxOf(1, radius / 3)
        val buffer = IntArray(pixels.size)
        // Each round blurs rows into buffer and then columns back into pixels, so the result
        // always ends in pixels for setPixels.
        repeat(3) {
            boxBlur(pixels, buffer, width, height, box, true)
            boxBlur(buffer, pixels, width, height, box, false)
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /** Averages each pixel with its neighbours up to r away along rows (or columns). */
    private fun boxBlur(src: IntArray, dst: IntArray, width: Int, height: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) height else width
        val length = if (horizontal) width else height
        for (line in 0 until lines) {
            for (i in 0 until length) {
                var a = 0; var red = 0; var g = 0; var b = 0; var n = 0
                // Only neighbours inside the line are summed, so edge pixels average fewer values.
                // n is never 0 because i itself is always in range.
                for (k in maxOf(0, i - r)..minOf(length - 1, i + r)) {
                    val p = src[if (horizontal) line * width + k else k * width + line]
                    // ushr keeps alpha in 0..255, whereas shr would carry the sign bit in.
                    a += p ushr 24; red += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF
                    n++
                }
                dst[if (horizontal) line * width + i else i * width + line] =
                    ((a / n) shl 24) or ((red / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}
