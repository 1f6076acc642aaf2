package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import android.content.pm.PackageManager
import com.welrovan.smart.android.common.isNetworkAvailable as hasNetwork
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

fun isNetworkAvailable(context: Context): Boolean = context.hasNetwork()

fun isInstalled(context: Context, pkg: String): Boolean = try {
    context.packageManager.getPackageInfo(pkg, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/**
 * uppercase() uses the invariant locale, so the result does not depend on the device language.
 */
fun JSONArray.toListUpper(): List<String> = (0 until length()).map { getString(it).uppercase() }

/**
 * A missing array gives an empty list.
 */
private fun JSONArray?.toStrings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

/**
 * A theme package as a Play Store source or a theme package's theme.json describes it: listed
 * (status 1), of type PlayStore, in the given source, with the given master ids.
 */
fun JSONObject.toPlayTheme(
    source: SourceEntity? = null,
    tags: List<Int> = emptyList(),
    categories: List<Int> = emptyList(),
    colors: List<Int> = emptyList()
): DyThemeEntity {
    // Without a "time" key the current time is used for both updatedAt and createdAt, so parsing
    // the same JSON twice gives different times.
    val time = optLong("time", System.currentTimeMillis())
    // uuid and name fall back to packageName, which is the only required key (getString throws
    // JSONException without it). Tags, categories and colours come from the arguments, never from
    // the JSON.
    return DyThemeEntity(
        id = 0,
        serverId = optInt("_id"),
        uuid = optString("uuid", optString("packageName")),
        version = optInt("version"),
        name = optString("name", optString("packageName")),
        packageName = getString("packageName"),
        creator = optString("creator"),
        thumb = optString("thumb"),
        downloads = optInt("downloads"),
        views = optInt("views"),
        likes = optInt("likes"),
        status = 1,
        screens = optJSONArray("screens").toStrings(),
        tags = tags,
        categories = categories,
        colors = colors,
        locality = optJSONArray("locality").toStrings(),
        proFlag = optInt("isPro"),
        icon = optString("icon"),
        promo = optString("promo"),
        filePath = optString("downloadUrl"),
        rating = optDouble("rating", 0.0).toFloat(),
        updatedAt = time,
        createdAt = time,
        isTop = optInt("isTop"),
        sourceId = source?.id ?: 0,
        minSdk = optInt("minSdk"),
        ratio = optDouble("ratio", 0.0).toFloat(),
        synced = 0,
        localCreatedAt = 0,
        localUpdatedAt = 0,
        themeType = ThemeType.PlayStore
    )
}

/** The row's last change on the server ("updated_at", ISO 8601). */
fun JSONObject.toTime(): Long = optString("updated_at").parseTimeToMs()

/** The row's creation on the server ("created_at", ISO 8601). */
fun JSONObject.toCreatedTime(): Long = optString("created_at").parseTimeToMs()

/**
 * A new formatter is made on each call because SimpleDateFormat is not thread-safe, so one shared
 * instance could not serve several threads.
 */
private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

fun Long.convertMillisToISO8601(): String = isoFormat().format(Date(this))

/** 0 for a time that does not parse. */
fun String.parseTimeToMs(): Long = try {
    // A time without a "." gets ".000" put before the Z, so one pattern parses times with and
    // without milliseconds.
    isoFormat().parse(if (contains('.')) this else replace("Z", ".000Z"))?.time ?: 0L
} catch (e: Exception) {
    0L
}

/** The folder of the app's downloads of one kind (theme, wallpaper). */
fun getAppDir(context: Context, sub: String): File = File(context.filesDir, sub).apply { mkdirs() }

/**
 * Built-in themes have id and serverId 0, the same uuid and packageName, status 1, synced 1 and
 * type System. They are marked downloaded so they count as present without any file.
 */
private fun builtInTheme(name: String, packageName: String) = DyThemeEntity(
    0, 0, packageName, 1, name, packageName, "", "", 0, 0, 0, 1, emptyList(), emptyList(), emptyList(),
    emptyList(), emptyList(), 0, "", "", "", 0f, 0, 0, 0, 0, 0, 0f, 1, 0, 0, ThemeType.System
).apply { downloaded = true }

/** The launcher's own theme. */
fun getSystemDefaultTheme(context: Context): DyThemeEntity =
    builtInTheme("Default Theme", context.packageName)

/** The device's system look (no icon theming). */
fun getSystemTheme(context: Context): DyThemeEntity = builtInTheme("System Theme", "system_theme")

/**
 * Addresses starting with "http" pass through unchanged. Other paths are joined to fileBaseUrl
 * with exactly one slash, e.g. "files/" and "/a.zip" give "files/a.zip"; an empty path gives the
 * base plus "/".
 */
private fun String.onFileHost(): String =
    if (startsWith("http")) this else DyApiService.fileBaseUrl.trimEnd('/') + "/" + trimStart('/')

/** A theme file path of the server as a download address. */
fun String.toThemeUrl(): String = onFileHost()

/** A wallpaper file path of the server as a download address. */
fun String.toWallpaperUrl(): String = onFileHost()

/** A file path of the server as an address on its file host; "" stays "". */
fun String.toValidBaseFileUrl(): String = if (isEmpty()) this else onFileHost()
