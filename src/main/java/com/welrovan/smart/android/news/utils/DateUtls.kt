/*
 * Extension helpers that read and store the chosen news language, report the installed WebView
 * version, turn HTML into plain text, and format timestamps for display. getLang and
 * setNewsLanguage share the "pref_language" preferences, where a stored "news_language" takes
 * priority over "key_language". toSmartTime and toSmartTimeTbl use the same relative-time ladder
 * and differ only in the input pattern, locale and zone. Every helper here catches exceptions and
 * falls back to its input or an empty string instead of throwing.
 */
package com.welrovan.smart.android.news.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.Html
import androidx.webkit.WebViewCompat
import com.welrovan.smart.android.core.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Picks "news_language" first, then the lowercased "key_language", then "en", and keeps only the
 * part before the first underscore, so "pt_BR" becomes "pt"; the stored news language itself is
 * not lowercased.
 */
fun Context.getLang(): String {
    val preferences: SharedPreferences = getSharedPreferences("pref_language", Context.MODE_PRIVATE)
    val lang = preferences.getString("key_language", null) ?: "en"
    var code = preferences.getString("news_language", null) ?: lang.lowercase()
    if (code.contains("_")) code = code.split("_").first()
    return code
}

fun Context.setNewsLanguage(code: String) {
    val preferences: SharedPreferences = getSharedPreferences("pref_language", Context.MODE_PRIVATE)
    // commit writes synchronously, so a getLang call made right after returns the new code.
    preferences.edit().putString("news_language", code).commit()
}

/**
 * Empty string means either no WebView provider or a provider with no versionName, or any
 * exception thrown while looking it up.
 */
fun Context.initCurrentWebViewVersion(): String {
    try {
        val packageInfo = WebViewCompat.getCurrentWebViewPackage(this)
        if (packageInfo != null) return packageInfo.versionName ?: ""
    } catch (e: Exception) {
    }
    return ""
}

fun String.validateHtml(): String {
    return try {
        // From API 24 the legacy mode flag is passed; older devices use the deprecated
        // single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
            this, Html.FROM_HTML_MODE_LEGACY
        )
            .toString()
        else Html.fromHtml(this).toString()
    } catch (e: Exception) {
        // On any parsing failure the original markup is returned unchanged.
        this
    }
}


fun String.toSmartTime(context: Context): String {
    return try {
        // Parsed in the device's default zone and locale; parse(String) may stop before the end of
        // the text, so trailing characters after the seconds field are ignored.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val parsedDate = format.parse(this) ?: return this
        val now = Calendar.getInstance()
        val date: Calendar = Calendar.getInstance().apply {
            time = parsedDate
        }
        // Positive for past times; a future timestamp gives a negative delta, which passes
        // "seconds < 60" and shows as now.
        val delta = now.timeInMillis - date.timeInMillis
        val seconds = TimeUnit.MILLISECONDS.toSeconds(delta)
        val mins = TimeUnit.MILLISECONDS.toMinutes(delta)
        val hrs = TimeUnit.MILLISECONDS.toHours(delta)
        val days = TimeUnit.MILLISECONDS.toDays(delta)
        // Branches are tried in order on truncated units: 90 minutes gives hrs 1 and txt_hr, 25
        // hours gives days 1 and "yesterday" with the clock time, and 3 days gives the weekday
        // name.
        when {
            seconds < 60 -> {
                context.getString(R.string.txt_now)
            }

            mins < 60 -> {
                context.getString(R.string.txt_min, mins)
            }

            hrs == 1L -> {
                context.getString(R.string.txt_hr, hrs)
            }

            hrs < 24 -> {
                context.getString(R.string.txt_hrs, hrs)
            }

            days == 1L -> {
                val sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
                context.getString(R.string.txt_yesterday, sdf.format(parsedDate))
            }

            days in 2..6 -> {
                val sdf = SimpleDateFormat("EEEE hh:mm a", Locale.getDefault())
                sdf.format(parsedDate)
            }

            // Reached only when days is 7 or more, or days is 0 while hrs is at least 24, which
            // cannot happen; the year is dropped when it matches the current year.
            now.get(Calendar.YEAR) == date.get(Calendar.YEAR) -> {
                val sdf = SimpleDateFormat("dd MMM hh:mm a", Locale.getDefault())
                sdf.format(parsedDate)
            }

            else -> {
                val sdf = SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault())
                sdf.format(parsedDate)
            }
        }
    } catch (e: Exception) {
        // The stack trace is printed and the raw string is shown as is.
        e.printStackTrace()
        return this
    }
}


/**
 * Expects text like "Mon, 01 Jan 2024 10:00:00 UTC", with English day and month names whatever
 * the device language. The literal "UTC" is stripped, and the remainder is parsed in the UTC zone.
 */
fun String.toSmartTimeTbl(context: Context): String {
    return try {
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH)
        // Parsing in UTC fixes the instant, while every output formatter below renders it in the
        // device's default zone.
        format.timeZone = TimeZone.getTimeZone("UTC")
        // The fallback strips "UTC" the same way as the input to parse.
        val parsedDate = format.parse(replace("UTC", "").trim()) ?: return this.replace("UTC", "").trim()
        val now = Calendar.getInstance()
        val date: Calendar = Calendar.getInstance().apply {
            time = parsedDate
        }
        val delta = now.timeInMillis - date.timeInMillis
        val seconds = TimeUnit.MILLISECONDS.toSeconds(delta)
        val mins = TimeUnit.MILLISECONDS.toMinutes(delta)
        val hrs = TimeUnit.MILLISECONDS.toHours(delta)
        val days = TimeUnit.MILLISECONDS.toDays(delta)
        when {
            seconds < 60 -> {
                context.getString(R.string.txt_now)
            }

            mins < 60 -> {
                context.getString(R.string.txt_min, mins)
            }

            hrs == 1L -> {
                context.getString(R.string.txt_hr, hrs)
            }

            hrs < 24 -> {
                context.getString(R.string.txt_hrs, hrs)
            }

            days == 1L -> {
                val sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
                context.getString(R.string.txt_yesterday, sdf.format(parsedDate))
            }

            days in 2..6 -> {
                val sdf = SimpleDateFormat("EEEE hh:mm a", Locale.getDefault())
                sdf.format(parsedDate)
            }

            now.get(Calendar.YEAR) == date.get(Calendar.YEAR) -> {
                val sdf = SimpleDateFormat("dd MMM hh:mm a", Locale.getDefault())
                sdf.format(parsedDate)
            }

            else -> {
                val sdf = SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault())
                sdf.format(parsedDate)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return this
    }
}

/**
 * Reformats a timestamp in the default locale, by default into day, short month name and year; if
 * parsing fails or returns null, the input comes back unchanged.
 */
fun String.toFormattedDate(
    inputPattern: String = "yyyy-MM-dd'T'HH:mm:ss",
    outputPattern: String = "dd MMM yyyy"
): String {
    return try {
        val inputFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
        val outputFormat = SimpleDateFormat(outputPattern, Locale.getDefault())
        val date = inputFormat.parse(this)
        date?.let {
            outputFormat.format(it)
        } ?: this
    } catch (e: Exception) {
        this
    }
}
