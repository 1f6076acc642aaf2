/*
 * Chooses a date-formatting strategy once, at construction, and passes both the AM/PM setup and
 * the format calls to it.
 */
package com.cyratra.android.homepage.article_time;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.Locale;

public class TBLDateFormatManager {

    private final DateFormatStrategy mDateFormatStrategy;


    /**
     * The ICU classes need API 24, and the constructor checks the SDK version at runtime before
     * using them.
     */
    @SuppressLint("NewApi")
    public TBLDateFormatManager(String strategyName) {

        // ICU is used only when the name is exactly "icu.util" and the device runs API 24 (N) or
        // later. Any other name, including null, selects java.text.
        if ("icu.util".equals(strategyName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mDateFormatStrategy = new IcuDateFormatStrategy();
        } else {
            mDateFormatStrategy = new JavaTextDateFormatStrategy();
        }
    }

    public void setDateFormatSymbols(String[] amPms) {
        mDateFormatStrategy.setDateFormatSymbols(amPms);
    }

    public String format(Long timestamp, String pattern, Locale locale, String timezoneId) {
        return mDateFormatStrategy.format(timestamp, pattern, locale, timezoneId);
    }
}
