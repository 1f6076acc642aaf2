package com.welrovan.smart.android.weather.common

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.weather.models.OneCallResults
import com.welrovan.smart.android.weather.util.DatabaseUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client of the weather server: fetches the current weather of a point and keeps the last result,
 * with its time, in the weather preferences.
 */
object WeatherApi {
    /** The weather server; tests and the start point it at a server of their own. */
    @JvmStatic
    var baseUrl = "https://api.openweathermap.org/data/2.5/"

    /**
     * The raw JSON body of the last request that parsed.
     */
    private const val KEY_RESULT = "result"
    /** How long a stored result counts as current. */
    private const val CACHE_TIME_MS = 3 * 60 * 60 * 1000L

    /** Set once a screen has shown a result: its later requests are refreshes and go to the server. */
    @Volatile
    var isLoadedApi = false

    sealed class WeatherResult {
        class Success(val data: OneCallResults, val city: String?) : WeatherResult()
        class Error(val message: String?) : WeatherResult()
    }

    fun interface WeatherCallback {
        fun onResult(result: WeatherResult)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(Constants.PREFS_WEATHER, Context.MODE_PRIVATE)

    /** The last result; with checkTime only while it is current. */
    fun getCachedResult(context: Context, checkTime: Boolean): OneCallResults? {
        val prefs = prefs(context)
        // With no stored result the answer is null, whatever checkTime is.
        val json = prefs.getString(KEY_RESULT, null) ?: return null
        // A missing time reads as 0, so with checkTime such a result is too old; one stored 3 h 1
        // min ago is dropped.
        if (checkTime && System.currentTimeMillis() - prefs.getLong(Constants.KEY_LAST_UPDATE, 0) > CACHE_TIME_MS) return null
        return try {
            OneCallResults.fromJson(json)
        } catch (e: JSONException) {
            null
        }
    }

    /** The newest fix any enabled provider has, or null without location permission. */
    fun getLastBestLocation(context: Context): Location? {
        // Either fine or coarse location is enough; with neither the answer is null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var best: Location? = null
        // Only enabled providers; a provider without a fix is skipped.
        for (provider in manager.getProviders(true)) {
            val location = manager.getLastKnownLocation(provider) ?: continue
            // The newest by fix time, not the most accurate.
            if (best == null || location.time > best.time) best = location
        }
        return best
    }

    /** Metres between two points. */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val result = FloatArray(1)
        // The distance in metres is the first element; further elements would hold bearings.
        Location.distanceBetween(lat1, lon1, lat2, lon2, result)
        return result[0].toDouble()
    }

    /** Stores the point of the last result as the user's point; false when there is none. */
    fun initUserData(context: Context): Boolean {
        val cached = getCachedResult(context, false) ?: return false
        // commit rather than apply: the point is written before this returns true.
        prefs(context).edit()
            .putFloat(Constants.KEY_LATITUDE, cached.coord.lat.toFloat())
            .putFloat(Constants.KEY_LONGITUDE, cached.coord.lon.toFloat())
            .commit()
        return true
    }

    /** The place of the last result as a city, or null when there is none (a first start). */
    fun initUserCityData(context: Context): DatabaseUtils.City? {
        val cached = getCachedResult(context, false) ?: return null
        // A result without a place name gives no city.
        if (cached.name.isNullOrEmpty()) return null
        return DatabaseUtils.City().apply {
            id = -1
            name = cached.name
            country = cached.sys.country
            coord = cached.coord
        }
    }

    /**
     * The weather of a point (or of the city named by query, when it is not empty). With useCache
     * the last result answers, unless the screen has already shown one: the caller decides from
     * the distance and the age whether it still fits. After a request the callback comes on a
     * background thread.
     */
    fun fetchWeather(context: Context, useCache: Boolean, lat: Double, lon: Double, query: String,
                     cityName: String?, callback: WeatherCallback) {
        val app = context.applicationContext
        // The stored result answers only while no result was shown yet; after that, requests go to
        // the server.
        if (useCache && !isLoadedApi) {
            // No age check here: the caller judges distance and age.
            val cached = getCachedResult(app, false)
            if (cached != null) {
                isLoadedApi = true
                // This path calls back at once on the caller's thread, with no city name.
                callback.onResult(WeatherResult.Success(cached, null))
                return
            }
        }
        // A non-empty query wins over the point and is URL-encoded as one value.
        val where = if (query.isNotEmpty()) "q=" + URLEncoder.encode(query, "UTF-8") else "lat=$lat&lon=$lon"
        AppExecutors.executeOnIoThread {
            val result = try {
                val json = get("${baseUrl}weather?$where&units=metric")
                val data = OneCallResults.fromJson(json)
                // The body is stored only after it parses, so one that fails never replaces the
                // last good result.
                prefs(app).edit()
                    .putString(KEY_RESULT, json)
                    .putLong(Constants.KEY_LAST_UPDATE, System.currentTimeMillis())
                    .apply()
                isLoadedApi = true
                // The caller's city name wins over the server's.
                WeatherResult.Success(data, cityName ?: data.name)
            } catch (e: Exception) {
                WeatherResult.Error(e.message ?: e.toString())
            }
            callback.onResult(result)
        }
    }

    fun isNetworkAvailable(context: Context): Boolean = context.isNetworkAvailable()

    /** The body of a GET; a server's refusal throws with its message. */
    internal fun get(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // 15 s each to connect and to read; a longer wait throws.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        try {
            val code = connection.responseCode
            // On failure the body comes from the error stream, which may be null; then the body is
            // empty.
            val body = (if (code == HttpURLConnection.HTTP_OK) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code != HttpURLConnection.HTTP_OK) {
                // Adds the server's JSON message when there is one: a 404 with {"message":"city
                // not found"} throws "HTTP 404 city not found", a body without JSON gives "HTTP
                // 404".
                val message = try { JSONObject(body).optString("message") } catch (e: JSONException) { "" }
                throw IOException("HTTP $code $message".trim())
            }
            return body
        } finally {
            // Disconnects after success and after every throw.
            connection.disconnect()
        }
    }
}
