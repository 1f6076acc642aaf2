/*
 * Syncs theme sources and their themes from a JSON feed into the local database and reports
 * progress to an IThemeSyncListener. handleResponse parses the list of sources, then loopNext
 * walks them one at a time by recursion. A source flagged deleted is removed, and any other goes
 * to loadThemesNext, which either reuses stored themes or downloads and stores fresh ones through
 * insertOrUpdateThemes. The colour, tag and category name-to-id maps are shared across one walk:
 * they are filled from the database on the first store and cleared when the walk ends, just before
 * onSuccess. Offline, loadThemes only pages stored themes out of the database.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable
import com.welrovan.smart.android.dytheme.utils.toListUpper
import com.welrovan.smart.android.dytheme.utils.toPlayTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ThemesRepository {
    const val URL = "https://theme-store.example/result_main.json"
    /**
     * Upper-cased tag name to remote id, shared by every source stored in the current walk.
     */
    private val allTags = mutableMapOf<String, Int>()

    private suspend fun handleResponse(
        context: Context,
        db: DyThemesDatabase,
        serverResponse: String?,
        listener: IThemeSyncListener
    ) {
        // A null or empty body reports an error and stores nothing; the walk never starts, so the
        // shared maps are left as they are.
        if (serverResponse.isNullOrEmpty()) {
            listener.onError("Empty response from server")
            return
        }
        try {
            val jsonResponse = JSONObject(serverResponse)
            val sources = mutableListOf<SourceEntity>()
            jsonResponse.optJSONArray("sources")?.let { jsonSources ->
                for (i in 0 until jsonSources.length()) {
                    val item = jsonSources.getJSONObject(i) ?: continue
                    sources.add(SourceEntity.fromJson(item))
                }
            }
            // Success is not returned here but signalled by loopNext calling onSuccess once the
            // last source is done; any parse failure before that reaches onError instead.
            loopNext(context, db, sources, 0, listener)
        } catch (ex: Exception) {
            listener.onError("Error handling response: ${ex.message}")
        }
    }

    internal fun logMessage(msg: String) {
    }

    private val allColors = mutableMapOf<String, Int>()
    private val allCategories = mutableMapOf<String, Int>()
    /**
     * Handles the source at currentSource, then recurses with the next index, from the load
     * callback or directly for deleted sources, so sources finish strictly in list order. For
     * three sources the indices run 0, 1, 2, and index 3 ends the walk.
     */
    internal suspend fun loopNext(
        context: Context,
        db: DyThemesDatabase,
        sources: List<SourceEntity>,
        currentSource: Int,
        listener: IThemeSyncListener
    ) {
        // Reached once per walk, so the maps are reloaded from the database by the next sync.
        if (currentSource >= sources.size) {
            logMessage("All links loaded Time to end loop ")
            allColors.clear()
            allTags.clear()
            allCategories.clear()
            listener.onSuccess()
            return
        }
        val source = sources[currentSource]
        // Deleted sources are never loaded and never produce an onAdded call.
        if (source.deleted) {
            deleteSource(db, source)
            loopNext(context, db, sources, currentSource + 1, listener)
            return
        }
        // Asked once per non-deleted source, so the listener's answer may differ between sources.
        val loadDbItem = listener.loadDbItem()
        loadThemesNext(
            context,
            db,
            source,
            loadDbItem,
            { themes, _ ->
                if (themes.isNotEmpty()) {
                    // Empty results, from an unchanged source when loadDbItem is false or from a
                    // failed load, produce no onAdded call.
                    listener.onAdded(themes)
                }
                loopNext(context, db, sources, currentSource + 1, listener)
            }
        )
    }

    /**
     * Yields a pair of themes and a flag that is true only when the themes were downloaded and
     * stored; loopNext ignores the flag.
     */
    private suspend fun loadThemesNext(
        context: Context,
        db: DyThemesDatabase,
        source: SourceEntity,
        loadFromDb: Boolean,
        callback: suspend (List<DyThemeEntity>, Boolean) -> Unit
    ) = try {
        val localSource = db.sourceDao().getSourceByUrl(source.url)
        logMessage("Time=> db:${localSource?.lastUpdateTime} ,web:${source.lastUpdateTime}")
        // The stored copy counts as current when its time is not older: stored 100 against server
        // 100 reuses the database, while server 120 triggers a download.
        if (localSource != null && localSource.lastUpdateTime >= source.lastUpdateTime) {
            if (loadFromDb) {
                val list = db.dyThemesDao().getAllPlayThemesBySource(localSource.id)
                Pair(list, false)
            } else {
                Pair(emptyList<DyThemeEntity>(), false)
            }
        } else {
            // Load from Server
            logMessage("Loading fresh theme from =>${source.url} ")

            val serverResponse = withContext(Dispatchers.IO) {
                loadThemeResponse(source)
            }
            // Throws on a null or malformed body, which the catch below turns into an empty
            // result.
            val jsonResponse = JSONObject(serverResponse)
            // Keeps the stored source id, or 0 when the source is not stored yet
            val mapping = source.copy(id = localSource?.id ?: 0)
            val list =
                insertOrUpdateThemes(context, db, jsonResponse, mapping)
            Pair(list, true)
        }
    } catch (ex: Exception) {
        logMessage("Error while loading themes from ${source.url} \n ${ex.message} ")
        // Any failure for a single source is swallowed and reported as an empty result so the
        // remaining sources still load; the callback runs outside the try, so its own failures
        // are not taken for the source's.
        Pair(emptyList<DyThemeEntity>(), false)
    }.let { (list, fresh) -> callback(list, fresh) }

    /**
     * Does nothing when the source was never stored.
     */
    private suspend fun deleteSource(db: DyThemesDatabase, source: SourceEntity) {
        val localSource = db.sourceDao().getSourceByUrl(source.url) ?: return

        // Disable the themes of this source
        val rowAffected = db.dyThemesDao().disableBySource(localSource.id)
        logMessage("disabled themes of source: ${localSource.url} affected rows: $rowAffected")
        // The source is only marked deleted when at least one of its themes was disabled, so a
        // stored source with no themes keeps its record unchanged.
        if (rowAffected > 0) {
            // Mark source.deleted = true
            localSource.count = 0
            localSource.deleted = true
            db.sourceDao().updateSource(localSource)
            logMessage("Mark source to deleted in db: ${localSource.id}")
        }
    }

    /**
     * Stores every theme in the response under the given source, then saves the source with its
     * theme count. A failure part-way returns the themes stored so far without updating the source
     * record.
     */
    private suspend fun insertOrUpdateThemes(
        context: Context,
        db: DyThemesDatabase,
        json: JSONObject,
        source: SourceEntity
    ): List<DyThemeEntity> {
        val list = mutableListOf<DyThemeEntity>()
        try {
            // Keys are upper-cased, so a lookup only hits when the theme's tag string is upper
            // case too; a duplicate name keeps the last id read.
            if (allColors.isEmpty()) {
                allColors.putAll(
                    db.dyColorsDao().getColors(TagType.Theme).map {
                        it.name.uppercase() to it.remoteId
                    }.toMap().toSortedMap()
                )
            }
            if (allTags.isEmpty()) {
                allTags.putAll(
                    db.dyTagsDao().getTags(TagType.Theme).map {
                        it.name.uppercase() to it.remoteId
                    }.toMap().toSortedMap()
                )
            }
            if (allCategories.isEmpty()) {
                allCategories.putAll(
                    db.dyCategoriesDao().getCategories(TagType.Theme).map {
                        it.name.uppercase() to it.remoteId
                    }.toMap().toSortedMap()
                )
            }
            val dao = db.dyThemesDao()
            // An id of 0 means the source is not stored yet; it is inserted first (with no update
            // time until its themes are stored) and read back by URL to get the generated id,
            // falling back to 0 if the read finds nothing.
            val id = source.id.takeIf { it != 0 } ?: run {
                db.sourceDao().insertOrUpdate(source.copy(lastUpdateTime = 0))
                db.sourceDao().getSourceByUrl(source.url)?.id ?: 0
            }
            val newSource = source.copy(id = id)
            val jsonArray = JSONArray()
            json.optJSONArray("themes")?.let { themes ->
                for (i in 0 until themes.length()) {
                    val jsonTheme = themes.getJSONObject(i) ?: continue
                    val tags =
                        jsonTheme.optJSONArray("tags")?.toListUpper() ?: emptyList()
                    // Each tag is looked up in all three maps, so a tag can count as a tag, a
                    // category and a colour at once, and a tag found in none is dropped. With tags
                    // ["RED", "X"] and only RED known as a colour, just that colour id is kept.
                    val newTheme = if (tags.isNotEmpty()) {
                        val themeTags = tags.mapNotNull { allTags[it] }
                        val themeCats = tags.mapNotNull { allCategories[it] }
                        val themeColors = tags.mapNotNull { allColors[it] }
                        jsonTheme.toPlayTheme(
                            newSource,
                            themeTags,
                            themeCats,
                            themeColors
                        )
                    } else {
                        jsonTheme.toPlayTheme(newSource)
                    }
                    jsonArray.put(newTheme.toJSon(tags))
                    // The list holds what the DAO returns for each theme, not the parsed object.
                    list.add(dao.insertOrUpdate(newTheme))
                }
            }
            logMessage("Inserted/Updated =>${newSource.id}:${newSource.url} themes: ${list.size}")
            // The source is saved with the server's update time only after all themes are stored.
            // A failure earlier leaves a new source at time 0 or an existing one at its older
            // time, so the next sync downloads it again.
            newSource.count = list.size
            db.sourceDao().insertOrUpdate(newSource)
        } catch (_: Exception) {
            // Returns the themes stored before the failure
        }
        return list
    }

    /**
     * Callbacks through which a sync reports its outcome; onSuccess and onError are the two ways a
     * run ends.
     */
    interface IThemeSyncListener {
        fun loadDbItem(): Boolean
        suspend fun onError(message: String)
        suspend fun onSuccess()
        suspend fun onAdded(themes: List<DyThemeEntity>)
    }

    /**
     * Returns true only when the whole walk reached onSuccess. Because loadDbItem answers false,
     * unchanged sources are not read back, and errors reported through onError leave the result
     * false.
     */
    suspend fun loadPlayThemesInBg(context: Context): Boolean {
        if (!isNetworkAvailable(context)) {
            return false
        }
        var loaded = false
        val listener = object : IThemeSyncListener {
            override suspend fun onError(message: String) {

            }

            override suspend fun onSuccess() {
                loaded = true
            }

            override suspend fun onAdded(themes: List<DyThemeEntity>) {
            }

            override fun loadDbItem(): Boolean {
                return false
            }

        }
        // handleResponse catches its own errors, so this catch covers the fetch and database
        // lookup.
        return try {
            val serverResponse = withContext(Dispatchers.IO) {
                loadPlayThemesResponse()
            }
            val db = DyThemesDatabase.getDatabase(context)
            handleResponse(context, db, serverResponse, listener)
            loaded
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * With no network it serves stored themes, when the listener asks for them, and still reports
     * success; otherwise it fetches the source list and syncs. Errors from the fetch or from the
     * listener itself end in onError.
     */
    suspend fun loadThemes(
        context: Context,
        db: DyThemesDatabase,
        listener: IThemeSyncListener
    ): Unit = try {
        if (!isNetworkAvailable(context)) {
            if (listener.loadDbItem()) {
                val list = mutableListOf<DyThemeEntity>()
                val dao = DyThemesDatabase.getDatabase(context).dyThemesDao()
                val limit = 50
                var offset = 0
                // Read stored themes page by page until a short page is returned
                while (true) {
                    // With a page size of 50, 120 stored themes come back as 50, 50 and 20, and
                    // the short page stops the loop. Exactly 100 needs a third, empty page to
                    // stop.
                    val themes = dao.getAllPlayThemes(limit, offset)
                    list.addAll(themes)
                    offset += themes.size
                    if (themes.size != limit) {
                        break
                    }
                }
                // Called even when nothing is stored, with an empty list.
                listener.onAdded(list)
            }
            listener.onSuccess()
            return
        }
        val serverResponse = withContext(Dispatchers.IO) {
            loadThemesResponse()
        }
        handleResponse(context, db, serverResponse, listener)
    } catch (ex: Exception) {
        listener.onError("Error loading data: ${ex.message}")
    }
}
