/*
 * Formats timestamps with Android's ICU SimpleDateFormat and can override the AM/PM markers.
 * setDateFormatSymbols stores the custom markers, and every later format call applies them. format
 * builds a new formatter on each call, so the pattern, locale and time zone can differ from one
 * call to the next.
 */
package com.cyratra.android.homepage.article_time;

import android.icu.text.DateFormatSymbols;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;

import java.util.Locale;

public class IcuDateFormatStrategy implements DateFormatStrategy {

    /**
     * Null until setDateFormatSymbols receives a non-null array. A null array keeps whatever
     * markers were set before.
     */
    DateFormatSymbols mDateFormatSymbols;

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

        SimpleDateFormat dateFormat;

        if (locale != null) {
            dateFormat = new SimpleDateFormat(pattern, locale);
        } else {
            dateFormat = new SimpleDateFormat(pattern);
        }

        // A null or empty id leaves the formatter in its default time zone.
        if (timezoneId != null && !timezoneId.isEmpty()) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
        }

        // Only the AM/PM strings of the locale's own symbols are replaced.
        if (mDateFormatSymbols != null) {
            DateFormatSymbols symbols = dateFormat.getDateFormatSymbols();
            symbols.setAmPmStrings(mDateFormatSymbols.getAmPmStrings());
            dateFormat.setDateFormatSymbols(symbols);
        }

        // The Long is formatted as milliseconds since the epoch.
        return dateFormat.format(timestamp);
    }
}
