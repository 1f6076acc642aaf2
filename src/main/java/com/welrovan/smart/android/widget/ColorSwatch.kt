/*
 * Draws a filled circle in the current colour with a gray outline, and on a tap lists named
 * colours from resources in a dialog. A choice updates the swatch and then notifies the listener;
 * setColor on its own redraws without notifying.
 */
package com.welrovan.smart.android.widget

import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.welrovan.smart.android.R

/**
 * A round swatch of a colour; a tap offers colours to pick from.
 */
class ColorSwatch(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var onColorChanged: ((Int) -> Unit)? = null
    var color: Int = Color.WHITE
        private set

    init {
        setOnClickListener { pickColor() }
    }

    fun setColor(color: Int) {
        this.color = color
        invalidate()
    }

    fun setOnColorChanged(listener: (Int) -> Unit) {
        onColorChanged = listener
    }

    private fun pickColor() {
        val names = resources.getStringArray(R.array.swatch_color_names)
        // Names and colours are matched by index, so the two arrays must have the same order and
        // length.
        val colors = resources.getIntArray(R.array.swatch_colors)
        AlertDialog.Builder(context).setItems(names) { _, which ->
            setColor(colors[which])
            onColorChanged?.invoke(colors[which])
        }.show()
    }

    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        paint.color = color
        val r = minOf(width, height) / 2f
        // Taking 2 pixels off the radius leaves a margin inside the smaller side for the outline.
        canvas.drawCircle(width / 2f, height / 2f, r - 2, paint)
        paint.style = Paint.Style.STROKE
        paint.color = Color.GRAY
        canvas.drawCircle(width / 2f, height / 2f, r - 2, paint)
    }
}
