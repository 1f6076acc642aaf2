package com.welrovan.smart.android.screenlock.ui

/**
 * How the lock screen is drawn: black (AMOLED), in the theme's colours, or not at all.
 */
enum class LockMode {
    /**
     * NONE draws no lock screen; the other two pick its colours.
     */
    AMOLED, COLOR, NONE
}
