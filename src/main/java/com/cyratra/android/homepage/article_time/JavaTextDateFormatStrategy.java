package com.cyratra.android.homepage.article_time;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Same behaviour as the ICU strategy, built on java.text so it runs on every API level.
 */
public class JavaTextDateFormatStrategy implements DateFormatStrategy {

    DateFormatSymbols mDateFormatSymbols;

    /**
     * Null keeps the previous symbols rather than clearing them.
     */
    @Override
    public void setDateFormatSymbols(String[] amPms) {
        if (amPms == null) {
            return;
        }
        mDateFormatSymbols = new DateFormatSymbols();
        mDateFormatSymbols.setAmPmStrings(amPms);
    }

    @Override
    public String format(Long timestamp, String pattern, Locale locale, String timezoneId) {

        java.text.SimpleDateFormat dateFormat;
        if (locale != null) {
            dateFormat = new SimpleDateFormat(pattern, locale);
        } else {
            dateFormat = new SimpleDateFormat(pattern);
        }

        if (timezoneId != null && !timezoneId.isEmpty()) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
        }

        // Symbols are applied after the locale, so the custom AM/PM strings override the locale's
        // own.
        if (mDateFormatSymbols != null) {
            dateFormat.setDateFormatSymbols(mDateFormatSymbols);
        }

        return dateFormat.format(timestamp);

    }
}
