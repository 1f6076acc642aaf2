package com.cyratra.android.utils.style_properties

/**
 * Disclosure ui styles properties data class.
 */
data class TBLDisclosureStyleProperties(override var name: TBLUiElementName = TBLUiElementName.SPONSORED_CONTENT_DISCLOSURE,
                                        val isVisible: Boolean = true): TBLUiStyleProperties()
