package com.welrovan.smart.android.dytheme.repository

import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import java.net.HttpURLConnection
import java.net.URL

/** The Play Store theme sources list; tests and the start point it at a server of their own. */
var playThemesUrl = ThemesRepository.URL

/**
 * Any status but 200 throws, including redirects and 204; the connect and read timeouts are 15 s
 * each.
 */
private fun get(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 15000
    connection.readTimeout = 15000
    try {
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw java.io.IOException("HTTP ${connection.responseCode} for $url")
        // Kotlin's bufferedReader decodes the body as UTF-8.
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

/**
 * Every failure, whether from the network or the HTTP status, becomes null.
 */
fun loadPlayThemesResponse(): String? = try {
    get(playThemesUrl)
} catch (e: Exception) {
    null
}

/**
 * Makes the same request as loadPlayThemesResponse.
 */
fun loadThemesResponse(): String? = loadPlayThemesResponse()

/** The themes of one source; throws when the source cannot be read. */
fun loadThemeResponse(source: SourceEntity): String = get(source.url)
