/*
 * Formats a timestamp by pattern, locale and time zone id, with settable AM/PM markers.
 */
package com.cyratra.android.homepage.article_time;

import java.util.Locale;

public interface DateFormatStrategy {

    void setDateFormatSymbols(String[] amPms);

    String format(Long timestamp, String pattern, Locale locale, String timezoneId);
}
