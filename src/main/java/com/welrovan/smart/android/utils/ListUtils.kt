/*
 * Scales drawables and bitmaps to a square of a given pixel size, turns any drawable into a
 * bitmap, compares app lists, and measures where an icon's opaque pixels sit. The resize helpers
 * that take a Drawable first go through drawableToBitmap. They then stretch width and height
 * separately with a Matrix, so the result is newSize on both sides whatever the aspect ratio.
 * getMaskArea and getScale express sizes as fractions of 192, the same fallback edge that
 * drawableToBitmap uses. The object holds no state, so its methods can be called in any order.
 */
package com.welrovan.smart.android.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import com.welrovan.smart.android.AppInfo

object ListUtils {

    /**
     * Width and height get separate scale factors. A 96x48 source with newSize 48 is scaled by 0.5
     * and 1.0 and comes out 48x48. The source bitmap is left unchanged, and a new one is wrapped
     * in a BitmapDrawable built with the system resources.
     */
    fun resizeDrawable(originalDrawable: Drawable, newSize: Int): Drawable {
        val bitmap = drawableToBitmap(originalDrawable)
        // A non-positive dimension is replaced by 92 before the division below.
        val targetWidth: Int = bitmap!!.width.let { if (it > 0) it else 92 }
        val targetHeight: Int = bitmap.height.let { if (it > 0) it else 92 }
        val scaleWidth = newSize.toFloat() / targetWidth
        val scaleHeight = newSize.toFloat() / targetHeight

        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)

        // The last argument turns filtering on, so scaling blends neighbouring pixels instead of
        // picking the nearest one.
        val resizedBitmap = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            targetWidth,
            targetHeight,
            matrix,
            true
        )
        return BitmapDrawable(Resources.getSystem(), resizedBitmap)
    }

    /**
     * Same scaling as resizeDrawable, but it starts from a bitmap, so no drawable conversion is
     * needed.
     */
    fun resizeBitmap(originalBitmap: Bitmap, newSize: Int): Drawable {
        val targetWidth = originalBitmap.width.let { if (it > 0) it else 92 }
        val targetHeight: Int = originalBitmap.height.let { if (it > 0) it else 92 }
        val scaleWidth = newSize.toFloat() / targetWidth
        val scaleHeight = newSize.toFloat() / targetHeight

        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)

        val resizedBitmap = Bitmap.createBitmap(
            originalBitmap,
            0,
            0,
            targetWidth,
            targetHeight,
            matrix,
            true
        )
        return BitmapDrawable(Resources.getSystem(), resizedBitmap)
    }

    /**
     * Returns the scaled Bitmap itself instead of wrapping it, for callers that need the raw
     * pixels.
     */
    fun resizeBitmapToBitmap(originalBitmap: Bitmap, newSize: Int): Bitmap {
        val targetWidth = originalBitmap.width.let { if (it > 0) it else 92 }
        val targetHeight: Int = originalBitmap.height.let { if (it > 0) it else 92 }
        val scaleWidth = newSize.toFloat() / targetWidth
        val scaleHeight = newSize.toFloat() / targetHeight

        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)

        val resizedBitmap = Bitmap.createBitmap(
            originalBitmap,
            0,
            0,
            targetWidth,
            targetHeight,
            matrix,
            true
        )
        return resizedBitmap
    }

    /**
     * Returns null when drawableToBitmap yields null; otherwise it scales exactly like
     * resizeBitmapToBitmap.
     */
    fun resizeDrawableToBitmap(originalDrawable: Drawable, newSize: Int): Bitmap? {
        val bitmap = drawableToBitmap(originalDrawable) ?: return null
        val targetWidth: Int = bitmap.width.let { if (it > 0) it else 92 }
        val targetHeight: Int = bitmap.height.let { if (it > 0) it else 92 }
        val scaleWidth = newSize.toFloat() / targetWidth
        val scaleHeight = newSize.toFloat() / targetHeight

        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)

        val resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, targetWidth, targetHeight, matrix, true)
        return resizedBitmap
    }

    /**
     * A BitmapDrawable yields its own bitmap at its native size. Any other drawable is drawn onto
     * a new ARGB_8888 canvas at its intrinsic size.
     */
    fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        if (drawable == null) {
            return null
        }
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }
        // A drawable without an intrinsic size reports a non-positive value such as -1, so that
        // side is rendered at 192.
        val targetWidth: Int = drawable.intrinsicWidth.let { if (it > 0) it else 192 }
        val targetHeight: Int = drawable.intrinsicHeight.let { if (it > 0) it else 192 }

        return try {
            val bitmap = Bitmap.createBitmap(
                targetWidth,
                targetHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // setBounds changes the drawable's own bounds, and they stay changed after this call.
            // It must come before draw so the drawable fills the whole canvas.
            drawable.setBounds(0, 0, targetWidth, targetHeight)
            drawable.draw(canvas)
            bitmap
        } catch (e: IllegalArgumentException) {
            throw RuntimeException(
                "Error while creating bitmap of size $targetWidth x $targetHeight",e)
        }
    }

    fun isSameList(l1: List<AppInfo>, l2: List<AppInfo>): Boolean {
        return deepEquals(l1, l2)
    }

    /**
     * Order matters: two lists holding the same apps in different positions compare unequal.
     * Elements match when both the flattened component name and the title are equal; other fields
     * are ignored.
     */
    private fun deepEquals(l1: List<AppInfo>, l2: List<AppInfo>): Boolean {
        if (l1.size != l2.size) {
            return false
        }

        // zip pairs the elements by index, and the sizes are already known to be equal, so no
        // element is skipped.
        for ((objA, objB) in l1.zip(l2)) {
            if (objA.componentName.flattenToString() != objB.componentName.flattenToString() || objA.title != objB.title
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Returns [xFactor, yFactor, scale]: the left and top edges of the non-transparent area and
     * the smaller of its width and height ratios, each divided by 192. An area of 144x120 starting
     * at (24, 36) gives [0.125, 0.1875, 0.625]. An area of 10 pixels or fewer on either side keeps
     * the defaults [0, 0, 1].
     */
    fun getMaskArea(originalBitmap: Bitmap): FloatArray {
        var scale = 1.0f
        var xFactor = 0.0f
        var yFactor = 0.0f

        // Create a new bitmap with only the alpha channel
        val maskBitmap = originalBitmap.extractAlpha()

        val width = maskBitmap.width
        val height = maskBitmap.height
        // Get the pixel array from the mask bitmap
        val pixels = IntArray(width * height)
        maskBitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Initialize variables to track bounding rectangle coordinates
        var minX = width
        // The minimums start at the far edge and the maximums at zero, so the first opaque pixel
        // sets all four bounds.
        var minY = height
        var maxX = 0
        var maxY = 0

        // Analyze the pixel array to find coordinates with non-transparent pixels
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]

                // Non-transparent pixels belong to the mask area
                if (pixel != Color.TRANSPARENT) {
                    minX = minX.coerceAtMost(x)
                    minY = minY.coerceAtMost(y)
                    maxX = maxX.coerceAtLeast(x)
                    maxY = maxY.coerceAtLeast(y)
                }
            }
        }

        // The +1 makes the bounds inclusive. With no opaque pixels, minX stays at width and maxX
        // at 0, which gives a width of 1 - width; that fails the size check below.
        val boundingRectWidth = maxX - minX + 1
        val boundingRectHeight = maxY - minY + 1


        // Print the bounding rectangle coordinates
        Log.d("MaskBitmapAreaFinder", "Bounding Rectangle Coordinates:")
        Log.d("MaskBitmapAreaFinder", "Min X: $minX")
        Log.d("MaskBitmapAreaFinder", "Min Y: $minY")
        Log.d("MaskBitmapAreaFinder", "Max X: $maxX")
        Log.d("MaskBitmapAreaFinder", "Max Y: $maxY")
        Log.d("MaskBitmapAreaFinder", "Width: $boundingRectWidth")
        Log.d("MaskBitmapAreaFinder", "Height: $boundingRectHeight")

        if (boundingRectWidth > 10 && boundingRectHeight > 10) {
            xFactor = minX / 192.0f
            val xScale = boundingRectWidth / 192f
            yFactor = minY / 192.0f
            val yScale = boundingRectHeight / 192f
            scale = xScale.coerceAtMost(yScale)
            Log.d("MaskBitmapAreaFinder", "xScale: $xScale X yScale: $yScale => scale: $scale")
            Log.d("MaskBitmapAreaFinder", "xFactor: $xFactor X yFactor: $yFactor")
        }
        val result = FloatArray(3)
        result[0] = xFactor
        result[1] = yFactor
        result[2] = scale
        return result
    }

    /**
     * Unlike getMaskArea, this takes the larger of the two ratios to 192, and it returns -1 when
     * either side is 10 pixels or fewer. A 192x96 rect gives max(1.0, 0.5) = 1.0.
     */
    fun getScale(boundingRect: Rect): Float {
        var scale = -1.0f

        if (boundingRect.width() > 10 && boundingRect.height() > 10) {
            val xScale = boundingRect.width() / 192f
            val yScale = boundingRect.height() / 192f
            scale = xScale.coerceAtLeast(yScale)
            Log.d("MaskBitmapAreaFinder", "xScale: $xScale X yScale: $yScale => scale: $scale")
        }
        return scale
    }
}
