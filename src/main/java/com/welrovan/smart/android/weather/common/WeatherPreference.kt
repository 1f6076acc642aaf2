/*
 * Stores two weather settings in a private preferences file: the temperature unit as a boolean,
 * and whether the weather follows the device location. Every call opens the file again through
 * prefs, so a reader sees a new value as soon as a setter returns, even though apply writes it to
 * disk later.
 */
package com.welrovan.smart.android.weather.common

import android.content.Context
import android.content.SharedPreferences

/**
 * The weather screen's choices: temperature unit and whether the weather follows the device.
 */
object WeatherPreference {
    private const val KEY_METRIC = "metric"
    private const val KEY_USE_LOCATION = "use_location"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(Constants.PREFS_WEATHER, Context.MODE_PRIVATE)

    @JvmStatic
    fun saveTemperatureUnit(context: Context, metric: Boolean) {
        prefs(context).edit().putBoolean(KEY_METRIC, metric).apply()
    }

    @JvmStatic
    fun isMetric(context: Context): Boolean = prefs(context).getBoolean(KEY_METRIC, true)

    @JvmStatic
    fun isUseLocationEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_USE_LOCATION, false)

    @JvmStatic
    fun setUseLocationEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_USE_LOCATION, enabled).apply()
    }
}
