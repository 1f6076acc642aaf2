/*
 * Holds the app-wide news feed config and the device country, and answers which feeds and
 * languages to show. init reads the cached config from the "GameZop" preferences and asks for an
 * async refresh when it is over an hour old. loadNewsFeedConfig fetches and parses the config
 * directly. Until a country code is set, the getters return false or empty lists.
 */
package com.welrovan.smart.android.news.model

import android.content.Context
import android.content.Context.MODE_PRIVATE
import com.google.gson.Gson
import com.welrovan.smart.android.core.utils.BannerHelper
import com.welrovan.smart.android.news.trends.getCountryCode
import com.welrovan.smart.android.weather.util.GameZopUtils

object NewsFeedConfig {

    var feedData: FeedData? = null
    /**
     * Load time read from the "appConfigLoadTime" preference; 0 means no config was loaded.
     */
    var initTime : Long = 0L
    var updateTime : Long = 0L

    private var countryCode: String? = null

    // Config is considered stale after one hour
    fun shouldReload(): Boolean {
        if(GameZopUtils.isRunning) return false
        // With initTime at 0 the elapsed time is the whole epoch in millis, so the config counts
        // as stale.
        return !hasValidFeedDataLoaded(feedData) || (System.currentTimeMillis() - initTime) > 3600000
    }

    fun shouldUpdate(): Boolean {
        if(GameZopUtils.isRunning) return false
        return !hasValidFeedDataLoaded(feedData) || (System.currentTimeMillis() - updateTime) > 3600000
    }

    /**
     * With no country this returns false; a missing enable flag counts as true. Pro users need a
     * cm feed for their country; others also pass with a tbl feed for their country or for "ALL".
     */
    fun enableNewsFeed(isPro: Boolean) : Boolean {
        val country = countryCode ?: return false
        val enable = feedData?.enable ?: true
        if (!enable) return false

        if (isPro) {
            return feedData?.cmFeeds?.any { it.country == country } == true
        }

        val cmm = feedData?.cmFeeds?.any { it.country == country } == true
        val tbl = feedData?.tblFeeds?.any { it.country == country || it.country == "ALL" } == true

        return (cmm || tbl)
    }

    suspend fun loadNewsFeedConfig(context: Context) {
        if(shouldReload().not()) {
            // Keeps shouldUpdate in step with shouldReload when no fetch is needed.
            updateTime = initTime
            return
        }
        var response : String? = null
        try {
            countryCode = getCountryCode(context)
            response = BannerHelper.loadAppConfig(context)
        } catch (e : Exception) {
            e.printStackTrace()
            // A failed country lookup or fetch leaves the previous config in place.
            return
        }
        try {
            // The flag is cleared even when the response is null or fails to parse.
            GameZopUtils.isRunning = false
            response?.let { res ->
                val data = Gson().fromJson(res, FeedData::class.java)
                if(hasValidFeedDataLoaded(data)) {
                    // The load time comes from the preference, not the current clock.
                    initTime = context.getSharedPreferences("GameZop", MODE_PRIVATE)
                        .getLong("appConfigLoadTime", 0L)
                    feedData = data
                    updateTime = initTime
                }
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    fun init(context: Context) {
        countryCode = getCountryCode(context)
        if(countryCode.isNullOrEmpty()) return
        println("countryCode=> $countryCode Time=> $initTime ${GameZopUtils.isRunning}")
        if(GameZopUtils.isRunning) {
            // Zeroing initTime makes shouldReload return true once the flag is cleared.
            initTime = 0L
            return
        }
        loadFromPref(context)
        if((System.currentTimeMillis() - initTime) > 3600000) {
            GameZopUtils.loadAppConfigAsync(context, countryCode!!) {
                // The callback re-reads the preferences that the async load is expected to write.
                loadFromPref(context)
            }
        }
    }

    private fun hasValidFeedDataLoaded(feedData: FeedData?): Boolean {
        if(feedData == null) return false
        // A config that is disabled counts as loaded even with no feeds.
        return feedData.tblFeeds!!.isNotEmpty() || feedData.cmFeeds!!.isNotEmpty() || feedData.enable != true
    }

    private fun loadFromPref(context: Context) {
        try {
            val pref = context.getSharedPreferences("GameZop", MODE_PRIVATE)
            val data: FeedData? = pref.getString("news_feed_settings", null)?.let {
                Gson().fromJson(it, FeedData::class.java)
            }
            if (hasValidFeedDataLoaded(data)) {
                initTime = pref.getLong("appConfigLoadTime", 0L)
                feedData = data
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getTaboolaLanguages(): List<FeedLanguage> {
        val country = countryCode ?: return emptyList()
        val tbl = feedData?.tblFeeds ?: return emptyList()
        // An exact country match wins; for example, if the user's country has no languages, the
        // "ALL" entry's languages are used.
        val countryLang = tbl.firstOrNull { it.country == country }?.languages.orEmpty()
        if (countryLang.isNotEmpty()) return countryLang
        return tbl.firstOrNull { it.country == "ALL" }?.languages.orEmpty()
    }

    fun getCMMLanguages(): List<FeedLanguage> {
        val country = countryCode ?: return emptyList()
        val cmm = feedData?.cmFeeds ?: return emptyList()
        // Unlike the tbl lookup, there is no "ALL" fallback.
        return cmm.firstOrNull { it.country == country }?.languages.orEmpty()
    }

}
