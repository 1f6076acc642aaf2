/*
 * Converts metric weather values for display, reading the unit preference again on each call.
 */
package com.welrovan.smart.android.weather.util

import android.content.Context
import com.welrovan.smart.android.weather.common.WeatherPreference
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Shows the stored metric values in the unit the user chose.
 */
object UnitsUtils {
    fun getPreferredUnits(context: Context): Units =
        if (WeatherPreference.isMetric(context)) Units.METRIC else Units.IMPERIAL

    /**
     * Imperial uses F = C × 9/5 + 32 before rounding, so 21.3 °C becomes 70.34 and shows as 70.
     */
    fun getTemperatureInt(celsius: Double, context: Context): Int =
        (if (getPreferredUnits(context) == Units.METRIC) celsius else celsius * 9 / 5 + 32).roundToInt()

    fun getDegreesUnits(context: Context): String =
        if (getPreferredUnits(context) == Units.METRIC) "°C" else "°F"

    /**
     * Uses the default locale, so the decimal separator may differ. 10000 metres gives 10.0 km,
     * or, at 1609.344 metres to the mile, 6.2 mi.
     */
    fun visibilityToUnit(metres: Int, context: Context): String =
        if (getPreferredUnits(context) == Units.METRIC) String.format(Locale.getDefault(), "%.1f km", metres / 1000.0)
        else String.format(Locale.getDefault(), "%.1f mi", metres / 1609.344)
}
