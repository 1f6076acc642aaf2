package com.cyratra.android.utils.style_properties

import android.graphics.Typeface
import com.cyratra.android.utils.TBLLogger
import java.util.Locale

/**
 * Builder class for general text elements.
 * @param name - The name of the text element. see [TBLUiElementName] class.
 */
open class TBLTextStylePropertiesBuilder(name: String) {

    /**
     * Declared before uiName because property initializers run in order. Moved below it, TAG would
     * still be null when the catch logs.
     */
    val TAG = TBLTextStylePropertiesBuilder::class.java.simpleName
    /**
     * Matching ignores case by uppercasing with Locale.ROOT, so "title" gives TITLE whatever the
     * device locale. An unknown name is logged and maps to UNKNOWN instead of throwing.
     */
    private val uiName : TBLUiElementName = try {
        TBLUiElementName.valueOf(name.uppercase(Locale.ROOT))
    } catch (e: IllegalArgumentException) {
        TBLLogger.e(TAG, e.localizedMessage)
        TBLUiElementName.UNKNOWN
    }
    /**
     * The default 0 is passed to build unchanged. The nullable fields stay null until set.
     */
    private var fontSize: Float = 0F
    private var fontLightColor: Int? = null
    private var fontDarkColor: Int? = null
    private var typeface: Typeface? = null
    private var marginStart: Int? = null

    /**
     * Set font size of text element.
     */
    fun setFontSize(fontSize: Float = 0F): TBLTextStylePropertiesBuilder {
        this.fontSize = fontSize
        return this
    }

    /**
     * Set text font color for light theme
     */
    fun setFontLightColor(fontColor: Int? = null): TBLTextStylePropertiesBuilder {
        this.fontLightColor = fontColor
        return this
    }

    /**
     * Set text font color for dark theme
     */
    fun setFontDarkColor(fontColorDark: Int? = null): TBLTextStylePropertiesBuilder {
        this.fontDarkColor = fontColorDark
        return this
    }

    /**
     * Set font typeface
     */
    fun setTypeface(typeface: Typeface? = null): TBLTextStylePropertiesBuilder {
        this.typeface = typeface
        return this
    }

    /**
     * Set start margin of the text element the width or margin depends on your layout direction and selected alignment.
     * (if right to left alignment, width margin will be applied opposite to regular)
     */
    fun setMarginStart(marginStart: Int?): TBLTextStylePropertiesBuilder {
        this.marginStart = marginStart
        return this
    }

    /**
     * Build the ui style object
     * @return The object to send to create methods
     */
    open fun build(): TBLUiTextStyleProperties {
        return TBLUiTextStyleProperties(uiName,
                typeface, fontSize, fontLightColor, fontDarkColor, marginStart = marginStart)
    }
}
