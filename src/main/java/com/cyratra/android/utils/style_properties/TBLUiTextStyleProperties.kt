/*
 * Holds the text styling for one element: typeface, font size, light and dark colors and start
 * margin, all fixed at construction. The line count and line spacing can only change through the
 * two setters.
 */
package com.cyratra.android.utils.style_properties

import android.graphics.Typeface

/**
 * Text element ui style properties, made by [TBLTextStylePropertiesBuilder].
 */
class TBLUiTextStyleProperties(override var name: TBLUiElementName,
                               val typeface: Typeface? = null,
                               val fontSize: Float = 0F,
                               val lightColor: Int? = null,
                               val darkColor: Int? = null,
                               val marginStart: Int? = null) : TBLUiStyleProperties() {

    /**
     * Stays 0 until setLines is called.
     */
    var maxLines: Int = 0
        private set
    var spaceBetweenLines: Float = 0F
        private set

    fun setLines(lines: Int) {
        maxLines = lines
    }

    fun setAmountOfSpaceBetweenLines(amountOfSpaceBetweenLines: Float) {
        spaceBetweenLines = amountOfSpaceBetweenLines
    }
}
