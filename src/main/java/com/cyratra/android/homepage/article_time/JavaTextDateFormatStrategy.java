/*
 * Gives the same formatting behavior as the ICU strategy but uses java.text, with AM/PM markers
 * that can be overridden. The markers stored by setDateFormatSymbols apply to every later format
 * call, and each call creates its own SimpleDateFormat from the given pattern, locale and time
 * zone.
 */
package com.cyratra.android.homepage.article_time;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class JavaTextDateFormatStrategy implements DateFormatStrategy {

    /**
     * Null until a non-null array is passed in. Passing null later does not clear markers that
     * were stored earlier.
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

        java.text.SimpleDateFormat dateFormat;
        if (locale != null) {
            dateFormat = new SimpleDateFormat(pattern, locale);
        } else {
            dateFormat = new SimpleDateFormat(pattern);
        }

        // A null or empty id keeps the formatter's default time zone.
        if (timezoneId != null && !timezoneId.isEmpty()) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
        }

        // Only the AM/PM strings of the locale's own symbols are replaced, so month and day names
        // stay in the requested locale.
        if (mDateFormatSymbols != null) {
            DateFormatSymbols symbols = dateFormat.getDateFormatSymbols();
            symbols.setAmPmStrings(mDateFormatSymbols.getAmPmStrings());
            dateFormat.setDateFormatSymbols(symbols);
        }

        // The Long is formatted as milliseconds since the epoch.
        return dateFormat.format(timestamp);

    }
}
