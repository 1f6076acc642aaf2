package com.welrovan.smart.android.core.utils

import android.content.Context
import androidx.core.content.edit
import com.welrovan.smart.android.news.api.MobiTechInterface
import com.welrovan.smart.android.news.trends.getCountryCode
import org.json.JSONObject

/**
 * The app's remote configuration for the user's country (the news feed's settings and the game
 * link), stored in the preferences "GameZop" with the time it was loaded.
 */
object BannerHelper {
    /** Loads and stores the configuration; gives its JSON, or null when it cannot be had. Blocks. */
    fun loadAppConfig(context: Context, country: String? = getCountryCode(context)): String? {
        return try {
            // A null country sends an empty country parameter.
            val config = MobiTechInterface.get("config?country=" + (country ?: ""))
            // The reply is parsed before anything is stored, so a reply that is not JSON leaves
            // the stored configuration untouched and gives null.
            val json = JSONObject(config)
            // commit writes synchronously, so the values are saved before this returns. A missing
            // gameUrl is stored as an empty string.
            context.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit(commit = true) {
                putString("news_feed_settings", config)
                putString("game_url", json.optString("gameUrl"))
                putLong("appConfigLoadTime", System.currentTimeMillis())
            }
            config
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
