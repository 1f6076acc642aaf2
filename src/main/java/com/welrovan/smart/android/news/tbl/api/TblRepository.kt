package com.welrovan.smart.android.news.tbl.api

import com.cyratra.android.global_components.network.TBLNetworkManager
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.tbl.model.TblItem
import com.welrovan.smart.android.news.tbl.model.TblThumbnail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * The content SDK's recommendations for the news list, asked of the SDK's server in one session per
 * feed: a session never repeats an item, and what it has fetched so far is kept, so each load gives
 * the whole list of the session.
 */
object TblRepository {
    private const val PUBLISHER = "cmmlauncher-app-android-sdkstandard"
    private const val PLACEMENT = "App Native Feed"
    private const val DEFAULT_SERVER_URL = "https://cdn.cyratra.com"

    /**
     * Set by init and never cleared; reset alone does not set it.
     */
    var initialized = false
        private set
    private var language = "en"
    private var session = ""
    private val items = mutableListOf<NewsTbl>()

    /** Starts a session in that language. */
    @Synchronized
    fun init(lang: String) {
        language = lang
        initialized = true
        // A new language starts a new session, so items of the old language are not mixed in.
        reset()
    }

    /** Starts a new session: the items fetched so far are dropped. */
    @Synchronized
    fun reset() {
        // A fresh random id makes the server treat the next loads as a new session.
        session = UUID.randomUUID().toString()
        items.clear()
    }

    /** Fetches count more items (none when count is 0) and gives every item of the session. */
    @Synchronized
    fun loadItems(count: Int): List<NewsTbl> {
        // A count of 0 or less makes no request and just returns what the session has.
        if (count > 0) {
            // A system property can point at another server; otherwise the default one is used.
            val server = System.getProperty(TBLNetworkManager.SERVER_URL_PROPERTY, DEFAULT_SERVER_URL)
            // Only the placement is URL-encoded; the other values go in as they are.
            val url = "$server/recommendations?publisher=$PUBLISHER&placement=" + URLEncoder.encode(PLACEMENT, "UTF-8") +
                    "&count=$count&lang=$language&targetType=mix&session=$session"
            val response = JSONObject(URL(url).readText())
            // Each item's beacon address is this plus "&item=" and its id: id "42" gives visible +
            // "&item=42".
            val visible = response.getJSONObject("events").getString("visible")
            val list = response.getJSONArray("list")
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                val id = item.getString("id")
                // An item without thumbnails gets an empty list.
                val thumbnails = item.optJSONArray("thumbnail")
                items.add(
                    NewsTbl(
                        TblItem(
                            id, id, item.getString("name"), item.optString("description"),
                            item.optString("branding").ifEmpty { null },
                            (0 until (thumbnails?.length() ?: 0)).map { TblThumbnail(thumbnails!!.getJSONObject(it).getString("url")) },
                            item.getString("url")
                        ),
                        "$visible&item=$id",
                        item.optString("origin") == "sponsored"
                    )
                )
            }
        }
        // A copy, so later loads never change a list already handed out.
        return items.toList()
    }

    /** Tells the server that an item was seen; gives the answer's HTTP status. */
    suspend fun sendBeacon(url: String): Int = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher and reads only the status; the body is never fetched.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
