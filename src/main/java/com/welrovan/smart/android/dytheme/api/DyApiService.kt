/*
 * Talks to the theme server over HttpURLConnection with JSON bodies and turns its replies into
 * theme, wallpaper, category, tag and colour entities. Every request goes through call, which runs
 * on the IO dispatcher and returns null for any non-200 status or I/O failure; each public method
 * turns that null into its own failure value or a callback message. The page helpers advance the
 * page number only when items arrive. Sync, single-item and master loads also upsert what they
 * read into DyThemesDatabase, and onCreateUser stores the user id that updateFirebaseToken later
 * sends.
 */
package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DoneCallback
import com.welrovan.smart.android.dytheme.repository.MResultCallback
import com.welrovan.smart.android.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.dytheme.utils.toTime
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the theme server: the theme and wallpaper catalogues (pages, filters, search, likes,
 * downloads, masters) and the user (creation, push token). Listings give the items with the next
 * page to ask for; failures give empty results, null or false.
 */
object DyApiService {
    /** The theme server; tests and the start point it at a server of their own. */
    @JvmStatic
    var baseUrl = "https://theme-store.example/api/"

    /** The host of the server's files (themes, wallpapers, pictures); tests and the start point it at their own. */
    @JvmStatic
    var fileBaseUrl = "https://files.example/uploads/"

    /**
     * Preferences file and key for the server's user id; written only by onCreateUser and read by
     * updateFirebaseToken.
     */
    private const val PREFS = "dy_api"
    private const val KEY_USER = "user_id"

    /**
     * Joins baseUrl and path with exactly one slash, so "…/api/" plus "themes/top" gives
     * "…/api/themes/top". A non-null post makes the request a POST with the JSON text as its body;
     * otherwise it is a GET. Only IOException is caught, so a 200 reply whose body is not JSON
     * throws JSONException to the caller.
     */
    private suspend fun call(path: String, post: JSONObject? = null): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val connection = URL(baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
            // A connect or read timeout surfaces as an IOException and so yields null.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            if (post != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(post.toString().toByteArray()) }
            }
            try {
                // Any status other than 200 gives null, including other 2xx codes.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) null
                else JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                // Runs whether reading the body succeeded or threw.
                connection.disconnect()
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Form encoding, so "dark mode" becomes "dark+mode" in the query string.
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * A missing array (optJSONArray gives null) becomes an empty list rather than failing.
     */
    private fun JSONArray?.ints(): List<Int> = if (this == null) emptyList() else (0 until length()).map { getInt(it) }
    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

    /**
     * Arguments are positional. id, uuid, name and packageName are required, and getInt/getString
     * throw JSONException when one is absent; every opt* field falls back to 0, 0.0 or an empty
     * string. The literal 0s, the 1 and ThemeType.Dy are local values not read from the reply.
     */
    private fun JSONObject.toTheme() = DyThemeEntity(
        0, getInt("id"), getString("uuid"), optInt("version"), getString("name"), getString("packageName"),
        optString("creator"), optString("thumb"), optInt("downloads"), optInt("views"), optInt("likes"), 1,
        optJSONArray("screens").strings(), optJSONArray("tags").ints(), optJSONArray("categories").ints(),
        optJSONArray("colors").ints(), optJSONArray("locality").strings(), optInt("isPro"), optString("icon"),
        optString("promo"), optString("filePath"), optDouble("rating", 0.0).toFloat(), toTime(), toCreatedTime(),
        optInt("isTop"), 0, optInt("minSdk"), optDouble("ratio", 0.0).toFloat(), 0, 0, 0, ThemeType.Dy
    )

    /**
     * Here id, uuid and name are required, the rest default as in toTheme, and the trailing 0s are
     * local values.
     */
    private fun JSONObject.toWallpaper() = DyWallpaperEntity(
        0, getInt("id"), getString("uuid"), getString("name"), optString("creator"), optString("thumb"),
        optString("filePath"), optInt("views"), optInt("downloads"), optInt("likes"),
        optJSONArray("colors").ints(), optJSONArray("categories").ints(), optJSONArray("tags").ints(), toTime(), 0, 0, 0
    )

    /**
     * The next page is computed from what came back: asking for page 3 and getting 20 themes
     * returns 4, while getting none returns 3 again. A failed call looks the same as an empty
     * page.
     */
    private suspend fun themes(path: String, page: Int): Pair<List<DyThemeEntity>, Int> {
        val items = call(path)?.optJSONArray("items") ?: JSONArray()
        val list = (0 until items.length()).map { items.getJSONObject(it).toTheme() }
        return Pair(list, if (list.isEmpty()) page else page + 1)
    }

    private suspend fun wallpapers(path: String, page: Int): Pair<List<DyWallpaperEntity>, Int> {
        val items = call(path)?.optJSONArray("items") ?: JSONArray()
        val list = (0 until items.length()).map { items.getJSONObject(it).toWallpaper() }
        return Pair(list, if (list.isEmpty()) page else page + 1)
    }

    /**
     * Turns the query type into the URL key, so TAG with remoteId 7 and page 2 gives
     * "themes?tag=7&page=2".
     */
    private fun filter(type: QueryType) = when (type) {
        QueryType.TAG -> "tag"
        QueryType.CATEGORY -> "category"
        QueryType.COLOR -> "color"
    }

    /** Stores a master (tags, categories, colours) of one catalogue; false when it could not be read. */
    private suspend fun loadMaster(context: Context, path: String, type: TagType): Boolean {
        // Returns before opening the database when the server gives no usable reply.
        val json = call(path) ?: return false
        val db = DyThemesDatabase.getDatabase(context)
        // A disabled entry gets -1 whatever its count, so {"status":false,"count":5} stores -1. A
        // missing status counts as enabled, and a missing count as 0.
        fun count(o: JSONObject) = if (o.optBoolean("status", true)) o.optInt("count", 0) else -1
        json.optJSONArray("categories")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let {
                // The tables key rows on id plus tagType, so the same server id can exist once for
                // themes and once for wallpapers.
                db.dyCategoriesDao().upsert(DyCategoryEntity(it.getInt("id"), it.getString("name"), it.toTime(), it.toCreatedTime(), it.optString("imagePath"), type, count(it)))
            }
        }
        json.optJSONArray("tags")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let {
                db.dyTagsDao().upsert(DyTagsEntity(it.getInt("id"), it.getString("name"), it.toTime(), it.toCreatedTime(), count(it), type))
            }
        }
        json.optJSONArray("colors")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let {
                db.dyColorsDao().upsert(DyColorsEntity(it.getInt("id"), it.getString("name"), it.optString("hexCode"), it.toTime(), it.toCreatedTime(), count(it), type))
            }
        }
        // Returns true even when the reply holds none of the three arrays.
        return true
    }

    // Themes

    suspend fun getTopThemes(context: Context): List<DyThemeEntity> = themes("themes/top", 1).first

    /** Stores a page of the catalogue (the themes changed after localLastTime) and reports how many came. */
    suspend fun getThemes(context: Context, page: Int, localLastTime: Long, onDone: MResultCallback) {
        val json = call("themes?page=$page&since=$localLastTime")
        if (json == null) {
            onDone(0, "The theme server cannot be reached")
            return
        }
        // Unlike the page helpers, getJSONArray throws when a 200 reply lacks "items".
        val items = json.getJSONArray("items")
        val dao = DyThemesDatabase.getDatabase(context).dyThemesDao()
        for (i in 0 until items.length()) {
            dao.upsert(items.getJSONObject(i).toTheme().apply { synced = 1 })
        }
        // On success the callback gets this page's item count and a null message; on failure it
        // gets 0 with a message.
        onDone(items.length(), null)
    }

    /**
     * Rows are stored under TagType.Theme, separately from the wallpaper master.
     */
    suspend fun loadThemeMaster(context: Context): Boolean = loadMaster(context, "themes/master", TagType.Theme)

    suspend fun getThemesByTypeId(context: Context, type: QueryType, remoteId: Int, page: Int) =
        themes("themes?${filter(type)}=$remoteId&page=$page", page)

    suspend fun getLatestThemes(context: Context, page: Int) = themes("themes?latest=1&page=$page", page)

    suspend fun getThemesByAuthorName(context: Context, creator: String, page: Int) =
        themes("themes?creator=${enc(creator)}&page=$page", page)

    suspend fun searchThemeQuery(context: Context, query: String, page: Int) =
        themes("themes?q=${enc(query)}&page=$page", page)

    /** The theme with that uuid, package or server id, stored in the database; null when the server has none. */
    suspend fun loadTheme(context: Context, uniqueKey: String, source: String?, onDone: () -> Unit): DyThemeEntity? {
        // A missing or unreadable item returns null before any database write, and onDone is then
        // not called.
        val theme = call("themes/item?key=${enc(uniqueKey)}")?.optJSONObject("item")?.toTheme() ?: return null
        val id = DyThemesDatabase.getDatabase(context).dyThemesDao().upsert(theme).first
        onDone()
        // The copy carries the database row id in place of the 0 the parsed entity holds.
        return theme.copy(id = id)
    }

    /** The theme's likes after this like, or null when the server did not take it. */
    suspend fun likeTheme(context: Context, serverId: Int, onDone: () -> Unit): Any? {
        // The empty JSON body makes call send a POST.
        val json = call("themes/like?id=$serverId", JSONObject()) ?: return null
        onDone()
        // Gives 0 when a 200 reply has no "likes" field.
        return json.optInt("likes")
    }

    /** The path of the theme's file on the server, counting the download. */
    suspend fun downloadTheme(context: Context, serverId: Int, onDone: () -> Unit): String? {
        // onDone runs even on failure. null means no reply, while an empty string means a reply
        // without filePath.
        val path = call("themes/download?id=$serverId")?.optString("filePath")
        onDone()
        return path
    }

    // Wallpapers

    suspend fun getTopWallpaper(context: Context): List<DyWallpaperEntity> = wallpapers("wallpapers/top", 1).first

    /**
     * Works like getThemes, but on the wallpaper table with a DoneCallback.
     */
    suspend fun getWallpapers(context: Context, page: Int, localLastTime: Long, onDone: DoneCallback) {
        val json = call("wallpapers?page=$page&since=$localLastTime")
        if (json == null) {
            onDone(0, "The theme server cannot be reached")
            return
        }
        val items = json.getJSONArray("items")
        val dao = DyThemesDatabase.getDatabase(context).dyWallpapersDao()
        for (i in 0 until items.length()) {
            dao.upsert(items.getJSONObject(i).toWallpaper().apply { synced = 1 })
        }
        onDone(items.length(), null)
    }

    /** Wallpapers whose name, tags, categories or colours match the term (all pages when all). */
    suspend fun getWallpapers(context: Context, term: String, all: Boolean) =
        wallpapers("wallpapers?q=${enc(term)}&masters=1" + if (all) "&all=1" else "", 1)

    /**
     * Uses the same master tables as loadThemeMaster, kept apart by TagType.Wallpaper.
     */
    suspend fun loadWallpaperMaster(context: Context): Boolean = loadMaster(context, "wallpapers/master", TagType.Wallpaper)

    suspend fun getWallpapersByTypeId(context: Context, type: QueryType, remoteId: Int, page: Int) =
        wallpapers("wallpapers?${filter(type)}=$remoteId&page=$page", page)

    suspend fun getWallpapersByAuthorName(context: Context, creator: String, page: Int) =
        wallpapers("wallpapers?creator=${enc(creator)}&page=$page", page)

    suspend fun getLatestWallpapers(context: Context, page: Int) = wallpapers("wallpapers?latest=1&page=$page", page)

    suspend fun searchWallpaperQuery(context: Context, query: String, page: Int) =
        wallpapers("wallpapers?q=${enc(query)}&page=$page", page)

    suspend fun loadWallpaper(context: Context, uniqueKey: String, source: String?, onDone: () -> Unit): DyWallpaperEntity? {
        val wallpaper = call("wallpapers/item?key=${enc(uniqueKey)}")?.optJSONObject("item")?.toWallpaper() ?: return null
        // This DAO's upsert returns the row id directly, used for the copy returned below.
        val id = DyThemesDatabase.getDatabase(context).dyWallpapersDao().upsert(wallpaper)
        onDone()
        return wallpaper.copy(id = id)
    }

    suspend fun downloadWallpaper(context: Context, serverId: Int, onDone: () -> Unit): String? {
        // As in downloadTheme, onDone runs even on failure, and null and an empty string mean
        // different things.
        val path = call("wallpapers/download?id=$serverId")?.optString("filePath")
        onDone()
        return path
    }

    /** The wallpaper's likes after this like, or null when the server did not take it. */
    suspend fun likeWallpaper(context: Context, serverId: Int, onDone: () -> Unit): String? {
        val json = call("wallpapers/like?id=$serverId", JSONObject()) ?: return null
        onDone()
        // A reply without "likes" gives "0".
        return json.optInt("likes").toString()
    }

    // User

    /** Registers this device for its country and keeps the user id the server gives. */
    suspend fun onCreateUser(context: Context, country: String): Boolean {
        // Falls back to the device model when the secure id is null.
        val device = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: Build.MODEL
        val json = call("users", JSONObject().put("country", country).put("device", device)) ?: return false
        val user = json.optString("userId")
        // An empty userId returns false and leaves any stored id as it was.
        if (user.isEmpty()) return false
        // apply() writes asynchronously, so the id is cached in memory at once but may reach disk
        // later.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_USER, user).apply()
        return true
    }

    /** Sends the push token for this device's user. */
    suspend fun updateFirebaseToken(context: Context, token: String): Boolean {
        // With no stored user the request is sent with an empty userId.
        val user = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_USER, "") ?: ""
        // Success only means the server replied 200 with a JSON body; the reply's content is not
        // checked.
        return call("users/token", JSONObject().put("userId", user).put("token", token)) != null
    }
}
