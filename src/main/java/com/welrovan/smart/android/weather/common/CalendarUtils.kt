package com.welrovan.smart.android.weather.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/**
 * Clock helpers for a place given by its shift from UTC in seconds.
 */
object CalendarUtils {
    /**
     * getOffset gives milliseconds including daylight saving now; dividing by 1000 compares
     * seconds, e.g. UTC+2 is 7200.
     */
    fun isSameTimeZone(timezone: Int): Boolean =
        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 == timezone

    /** The time now at that place, for example "Tue 18:05". */
    fun getFullTime(timezone: Int): String {
        val format = SimpleDateFormat("EEE HH:mm", Locale.getDefault())
        // A fixed-offset zone with no daylight saving: 3600 is UTC+1 all year.
        format.timeZone = SimpleTimeZone(timezone * 1000, "")
        return format.format(Date())
    }
}
