/*
 * Keeps the stage of the latest native ad load for each ad unit; each of the three setters
 * overwrites the unit's entry while holding the object's lock.
 */
package com.welrovan.smart.android.news.utils

/** Where each ad unit's last native ad load stands. */
object AdHelper {
    const val LOADING = 1
    const val LOADED = 2
    const val ERROR = 3

    /**
     * Keyed by ad unit name; a unit with no entry has had no load recorded.
     */
    private val states = mutableMapOf<String, Int>()

    @Synchronized
    fun setAdMobNativeLoading(adUnit: String) {
        states[adUnit] = LOADING
    }

    @Synchronized
    fun setAdMobNativeLoaded(adUnit: String) {
        states[adUnit] = LOADED
    }

    @Synchronized
    fun setAdMobNativeError(adUnit: String) {
        states[adUnit] = ERROR
    }
}
