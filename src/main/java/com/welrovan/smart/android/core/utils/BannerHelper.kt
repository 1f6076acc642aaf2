package com.welrovan.smart.android.core.utils

import android.content.Context
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.utils.TaskWorker
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BannerHelper {

    /**
     * Loads the app's configuration (the news feeds of the device's country) from the app's server
     * and keeps it with its time in the preferences "GameZop"; null when it could not be loaded.
     */
    suspend fun loadAppConfig(context: Context): String? = withContext(Dispatchers.IO) {
        try {
            val country = URLEncoder.encode(TaskWorker.getCountry(context) ?: "", "UTF-8")
            val connection = URL(DyApiService.baseUrl.trimEnd('/') + "/config?country=" + country).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
                val config = connection.inputStream.bufferedReader().use { it.readText() }
                context.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit()
                    .putString("news_feed_settings", config)
                    .putLong("appConfigLoadTime", System.currentTimeMillis())
                    .apply()
                config
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }
}
