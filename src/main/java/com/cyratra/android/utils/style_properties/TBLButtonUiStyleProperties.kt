package com.cyratra.android.utils.style_properties

/**
 * Button ui styles properties data class.
 */
data class TBLButtonUiStyleProperties(override var name: TBLUiElementName = TBLUiElementName.CALL_TO_ACTION_BUTTON,
                                      val isHidden: Boolean = false): TBLUiStyleProperties()
