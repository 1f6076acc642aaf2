package com.welrovan.smart.android.weather.common;

/**
 * Names shared by the weather screen and its helpers.
 */
public interface Constants {
    /** The preferences file of the weather screen: the city, its point, the last result. */
    String PREFS_WEATHER = "_weather";
    /**
     * Milliseconds since the epoch, when the last result was stored.
     */
    String KEY_LAST_UPDATE = "last_update";
    /**
     * Latitude and longitude are stored as floats.
     */
    String KEY_LATITUDE = "latitude";
    String KEY_LONGITUDE = "longitude";
}
