package com.cyratra.android.utils.style_properties

/**
 * Builder class for the title text element.
 */
class TBLTitleStylePropertiesBuilder: TBLTextStylePropertiesBuilder("TITLE") {

    /**
     * Both default to 0 and are always applied in build, even when the setters were never called.
     */
    private var lines: Int = 0
    private var amountOfSpaceBetweenLines: Float = 0F

    /***
     * Set max number of lines the title can have
     * @param lines - An int representing the number of lines
     */
    fun setLines(lines: Int = 0): TBLTitleStylePropertiesBuilder {
        this.lines = lines
        return this
    }

    /**
     * Add space between lines
     * @param amountOfSpaceBetweenLines - space between lines
     */
    fun setAmountOfSpaceBetweenLines(amountOfSpaceBetweenLines: Float = 0F): TBLTitleStylePropertiesBuilder {
        this.amountOfSpaceBetweenLines = amountOfSpaceBetweenLines
        return this
    }

    /**
     * Build the ui title style object
     * @return The object to send to title create method
     */
    override fun build(): TBLUiTextStyleProperties {
        // Starts from the base object and sets the title-only values on it, so the result carries
        // the TITLE name and the shared text fields as well.
        val uiStyle = super.build()
        uiStyle.setLines(lines)
        uiStyle.setAmountOfSpaceBetweenLines(amountOfSpaceBetweenLines)
        return uiStyle
    }
}
