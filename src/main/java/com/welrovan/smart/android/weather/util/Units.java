package com.welrovan.smart.android.weather.util;

/**
 * The two display unit systems that UnitsUtils chooses between from the stored preference.
 */
public enum Units {
    METRIC,
    IMPERIAL
}
