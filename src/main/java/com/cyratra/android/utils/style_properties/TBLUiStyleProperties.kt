package com.cyratra.android.utils.style_properties

/**
 * Base of the ui style properties: each names the element it styles.
 */
abstract class TBLUiStyleProperties {
    /**
     * A var, so a style can be pointed at another element after it is made.
     */
    abstract var name: TBLUiElementName
}
