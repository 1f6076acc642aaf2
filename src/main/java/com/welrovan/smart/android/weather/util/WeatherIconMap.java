/*
 * Turns a condition code and a night flag into either a background animation type for WeatherView
 * or a font glyph. Both methods test specific codes before the wider ranges that contain them, so
 * the first matching check wins, and a code that matches nothing falls to an unknown result.
 */
package com.welrovan.smart.android.weather.util;

import com.welrovan.smart.android.weather.widget.dynamicweather.BaseDrawer.Type;

/**
 * Maps the weather server's condition codes (2xx thunderstorm, 3xx drizzle, 5xx rain, 6xx snow,
 * 7xx atmosphere, 800 clear, 80x clouds) to background animations and weather-icon font glyphs.
 */
public class WeatherIconMap {

    /** Sunrise and sunset in unix seconds. */
    public static boolean isNight(long sunrise, long sunset) {
        // Converts now to unix seconds to match the arguments; any time before sunrise or after
        // sunset counts as night.
        long now = System.currentTimeMillis() / 1000;
        return now < sunrise || now > sunset;
    }

    public static Type convertWeatherType(int id, boolean night) {
        // Freezing rain 511 and the codes 611 to 616 are tested first, because the range checks
        // below would otherwise send them to plain rain or snow.
        if (id == 511 || (id >= 611 && id <= 616)) return night ? Type.RAIN_SNOW_N : Type.RAIN_SNOW_D;
        // This range also covers the 2xx thunderstorm and 3xx drizzle codes, which all share the
        // rain animation.
        if (id >= 200 && id < 600) return night ? Type.RAIN_N : Type.RAIN_D;
        if (id >= 600 && id < 700) return night ? Type.SNOW_N : Type.SNOW_D;
        if (id == 701 || id == 741) return night ? Type.FOG_N : Type.FOG_D;
        if (id == 711 || id == 721 || id == 762) return night ? Type.HAZE_N : Type.HAZE_D;
        if (id == 731 || id == 751 || id == 761) return night ? Type.SAND_N : Type.SAND_D;
        if (id == 771 || id == 781) return night ? Type.WIND_N : Type.WIND_D;
        if (id == 800) return night ? Type.CLEAR_N : Type.CLEAR_D;
        if (id == 801 || id == 802) return night ? Type.CLOUDY_N : Type.CLOUDY_D;
        if (id == 803 || id == 804) return night ? Type.OVERCAST_N : Type.OVERCAST_D;
        return night ? Type.UNKNOWN_N : Type.UNKNOWN_D;
    }

    /** The weather-icons font glyph of a condition. */
    public static String getIconOpen(int id, boolean night) {
        if (id >= 200 && id < 300) return night ? "\uF02D" : "\uF010";
        if (id >= 300 && id < 400) return "\uF01C";
        if (id == 511) return "\uF017";
        // Checked after 511, so that code keeps its own glyph even though it lies in this range.
        if (id >= 500 && id < 520) return night ? "\uF028" : "\uF008";
        if (id >= 520 && id < 600) return "\uF01A";
        if (id >= 611 && id <= 616) return "\uF0B5";
        if (id >= 600 && id < 700) return night ? "\uF02A" : "\uF00A";
        if (id == 701 || id == 741) return night ? "\uF04A" : "\uF003";
        if (id == 711) return "\uF062";
        if (id == 721) return "\uF0B6";
        if (id == 731 || id == 751 || id == 761 || id == 762) return "\uF063";
        if (id == 771) return "\uF050";
        if (id == 781) return "\uF056";
        if (id == 800) return night ? "\uF02E" : "\uF00D";
        if (id == 801 || id == 802) return night ? "\uF086" : "\uF002";
        if (id == 803 || id == 804) return "\uF013";
        return "\uF07B";
    }
}
