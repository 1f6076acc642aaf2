package com.cyratra.android.utils.style_properties

/**
 * The elements of a recommendation that a style applies to.
 */
enum class TBLUiElementName {
    TITLE,
    DESCRIPTION,
    BRANDING,
    CALL_TO_ACTION_BUTTON,
    SPONSORED_CONTENT_DISCLOSURE,
    UNKNOWN
}
