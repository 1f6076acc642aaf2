package com.welrovan.smart.android.weather.util

import android.content.Context
import com.welrovan.smart.android.weather.common.WeatherApi
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The city database, kept on the weather server. Open while a screen searches it.
 */
object CloudDatabaseHelper {
    /**
     * Volatile so a close() on one thread is seen by a search running on another. Null means
     * closed.
     */
    @Volatile
    private var searchUrl: String? = null

    fun init(context: Context) {
        searchUrl = WeatherApi.baseUrl + "find"
    }

    fun close() {
        searchUrl = null
    }

    /** The cities whose name or country matches query; null when closed or unreachable. Blocks. */
    fun searchCity(context: Context, query: String): List<DatabaseUtils.City>? {
        // Read once into a local so that a close() partway through cannot null the URL between
        // this check and its use.
        val url = searchUrl ?: return null
        if (!WeatherApi.isNetworkAvailable(context)) return null
        return try {
            // URL-encoded as UTF-8 so that spaces and non-ASCII city names reach the server
            // intact.
            val list = JSONObject(WeatherApi.get(url + "?q=" + URLEncoder.encode(query, "UTF-8"))).getJSONArray("list")
            (0 until list.length()).map { i ->
                val o = list.getJSONObject(i)
                val coord = o.getJSONObject("coord")
                DatabaseUtils.City().apply {
                    id = o.getInt("id")
                    name = o.getString("name")
                    // optString means a city with no country gets an empty string instead of an
                    // error.
                    country = o.getJSONObject("sys").optString("country")
                    this.coord = DatabaseUtils.Coord(coord.getDouble("lat"), coord.getDouble("lon"))
                }
            }
        } catch (e: Exception) {
            // One failed request or one malformed entry turns the whole result into null.
            null
        }
    }
}
