package com.welrovan.smart.android.news.api

import android.content.Context
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.trends.getCountryCode
import com.welrovan.smart.android.news.utils.toSmartTime
import com.welrovan.smart.android.news.utils.validateHtml
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder

/**
 * The news service's stories, pages of PAGE_SIZE per language for the device's country, kept on disk
 * per language (the stories since the last first page), and its report reasons and report intake.
 * Calls block: run them off the main thread.
 */
object NewsApiRepository {
    const val PAGE_SIZE = 10
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private const val OLD_NEWS_MILLIS = 24 * 60 * 60 * 1000L

    class NewsPage(val news: List<News>, val hasMore: Boolean)

    private fun cacheFile(context: Context, lang: String) = File(File(context.filesDir, "news"), "news_$lang.json")

    /** Page page (from 0) of the stories in lang; the first page starts the stored list anew. */
    @Synchronized
    fun loadNews(context: Context, lang: String, page: Int): NewsPage {
        /**
         * With no country found, an empty country is sent rather than leaving the parameter out.
         */
        val country = getCountryCode(context) ?: ""
        val response = JSONObject(MobiTechInterface.get("news?lang=" + enc(lang) + "&country=" + enc(country) +
                "&page=$page&size=$PAGE_SIZE"))
        val items = response.getJSONArray("news")
        val file = cacheFile(context, lang)
        /**
         * Page 0 drops what was stored and starts afresh; later pages append. A missing file on a
         * later page also starts empty.
         */
        val stored = if (page == 0 || !file.exists()) JSONArray() else JSONArray(file.readText())
        for (i in 0 until items.length()) stored.put(items.getJSONObject(i))
        /**
         * The directory is made on the first write.
         */
        file.parentFile?.mkdirs()
        file.writeText(stored.toString())
        /**
         * Only this page's stories are returned, not the whole stored list; a missing hasMore
         * reads as false.
         */
        return NewsPage(toNews(context, items), response.optBoolean("hasMore"))
    }

    /** The stories stored for lang, however old. */
    @Synchronized
    fun cachedNews(context: Context, lang: String): List<News> {
        val file = cacheFile(context, lang)
        // No file gives an empty list; a file that is not a JSON array throws.
        return if (file.exists()) toNews(context, JSONArray(file.readText())) else emptyList()
    }

    fun loadReasons(lang: String): List<ReasonModel> {
        val list = JSONArray(MobiTechInterface.get("report/reasons?lang=" + enc(lang)))
        return (0 until list.length()).map { list.getJSONObject(it).let { r -> ReasonModel(r.getInt("id"), r.getString("name")) } }
    }

    fun report(news: News, reasonId: Int, description: String?) {
        MobiTechInterface.post("report", JSONObject().put("newsId", news.id).put("reasonId", reasonId)
            .put("description", description ?: "").toString())
    }

    /** Drops the stored stories of the languages not loaded for a day. */
    fun deleteOldNewsInBg(context: Context): Boolean {
        // A missing directory makes listFiles give null, which counts as nothing to delete.
        val files = File(context.filesDir, "news").listFiles() ?: return true
        // Age goes by the file's modification time, which each loadNews write renews; a file last
        // written 25 hours ago is deleted.
        files.filter { System.currentTimeMillis() - it.lastModified() > OLD_NEWS_MILLIS }.forEach { it.delete() }
        return true
    }

    private fun toNews(context: Context, items: JSONArray): List<News> = (0 until items.length()).map {
        val item = items.getJSONObject(it)
        // id, heading and url are required and throw when absent; the other fields fall back to
        // empty strings.
        News(
            item.getString("id"),
            item.getString("heading").validateHtml(),
            item.optString("subHeadline").validateHtml(),
            item.optString("newsTime").toSmartTime(context),
            item.optString("sourceName"),
            item.optString("categoryName"),
            item.optString("logoUrl"),
            item.optString("imageUrl"),
            item.optString("title"),
            item.getString("url")
        )
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}
