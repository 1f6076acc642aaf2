/*
 * Holds what the theme and wallpaper repositories share. The database is opened lazily by
 * checkInitDb, and most suspend methods call it first, because database and getDatabase throw
 * before it has run. Downloads go to a ".part" file that is renamed on success, after which the
 * item is stored through the DAO matching its type. The top-level functions at the end put local
 * items before a server page and drop server items whose uuid is already local.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import android.util.Log
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the theme and wallpaper catalogues share: the database, the top list, masters, downloads. */
abstract class DyRepository<T> : IDyRepository<T> {
    /**
     * Null until checkInitDb runs. There is no locking, so two first calls at once may both fetch
     * the database.
     */
    private var db: DyThemesDatabase? = null
    /**
     * Replaced only by loadTrending, and only when the server returns items. getTopItems() hands
     * out this same list.
     */
    private val topItems = mutableListOf<T>()
    var localItemsLoaded = false
    var remoteItemsLoaded = false
    override var canLoadMore = true

    /**
     * Both accessors throw NullPointerException until checkInitDb has run.
     */
    val database: DyThemesDatabase
        @JvmName("database") get() = db!!

    fun getDatabase(): DyThemesDatabase = db!!

    suspend fun checkInitDb(context: Context) {
        if (db == null) db = DyThemesDatabase.getDatabase(context)
    }

    fun logMessage(msg: String) {
        Log.d(javaClass.simpleName, msg)
    }

    override fun getTopItems(): MutableList<T> = topItems

    /** The server's top items, kept as the top list, as trending entries. */
    suspend fun loadTrending(context: Context, type: TagType): MutableList<TrendingItem> {
        checkInitDb(context)
        // The fetch is the subclass's own; its items become the trending entries below.
        val items = getTopItems(context)
        // An empty fetch keeps the previous top list instead of wiping it.
        if (items.isNotEmpty()) {
            topItems.clear()
            topItems.addAll(items)
        }
        // mapNotNull drops items that are neither themes nor wallpapers. The entry id is the
        // serverId, not the local _id.
        return items.mapNotNull {
            when (it) {
                is DyThemeEntity -> TrendingItem(it.serverId, it.colors).apply { theme = it }
                is DyWallpaperEntity -> TrendingItem(it.serverId, it.colors).apply { wallpaper = it }
                else -> null
            }
        }.toMutableList()
    }

    /** Stores the server's masters when online; reports how many categories the type has. */
    suspend fun loadMasters(context: Context, type: TagType, callback: LoadMasterCallback) {
        checkInitDb(context)
        // && short-circuits, so offline the remote load is never tried and loaded stays false.
        val loaded = isNetworkAvailable(context) && loadRemoteMaster(context)
        // The count is read from the stored masters either way, so offline it reports what was
        // stored before, along with the message.
        val count = database.dyCategoriesDao().getCategories(type).size
        callback(count, if (loaded) null else "The masters could not be loaded")
    }

    override suspend fun getDownloadSize(context: Context, item: T): String {
        val file = getDownloadFile(context, item)
        // A present file gives its length. Otherwise a HEAD request reads Content-Length, where
        // contentLengthLong is -1 when unknown and any exception also gives -1.
        val size = if (file.exists()) file.length() else withContext(Dispatchers.IO) {
            try {
                val connection = URL(getDownloadUrlOnly(item)).openConnection() as HttpURLConnection
                connection.requestMethod = "HEAD"
                try { connection.contentLengthLong } finally { connection.disconnect() }
            } catch (e: Exception) {
                -1L
            }
        }
        // A size of zero or an unknown size is shown as an empty string.
        if (size <= 0L) return ""
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // group is the whole part of log base 1024 of the size: 1536 bytes gives 1.06, so group 1,
        // and the text is "1.50 KB".
        val group = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return String.format(Locale.ENGLISH, "%.2f %s", size / 1024.0.pow(group.toDouble()), units[group])
    }

    override suspend fun download(context: Context, item: T): File? {
        checkInitDb(context)
        // A null URL ends the download before any file is touched.
        val url = getDownloadUrl(context, item) ?: return null
        val file = getDownloadFile(context, item)
        val done = withContext(Dispatchers.IO) {
            try {
                val part = File(file.path + ".part")
                URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                part.renameTo(file)
            } catch (e: Exception) {
                logMessage("Download of $url failed: ${e.message}")
                false
            }
        }
        if (!done) return null
        // onDownloaded and the store below run only after the file is in place.
        onDownloaded(context, item)
        // Only themes and wallpapers are stored; any other item is left as it is.
        when (item) {
            is DyThemeEntity -> database.dyThemesDao().upsert(item)
            is DyWallpaperEntity -> database.dyWallpapersDao().upsert(item)
        }
        return file
    }

    /**
     * Does nothing here; loadPlayThemesTask below does the loading.
     */
    override fun loadPlayThemes(context: Context) {}

    suspend fun loadPlayThemesTask(context: Context, repository: IDyRepository<DyThemeEntity>) {
        checkInitDb(context)
        ThemesRepository.loadThemes(context, database, object : ThemesRepository.IThemeSyncListener {
            override fun loadDbItem() = true
            override suspend fun onError(message: String) = logMessage(message)
            override suspend fun onSuccess() = logMessage("Play themes loaded")
            // Each added theme is passed to the given repository's updateItem, one at a time.
            override suspend fun onAdded(themes: List<DyThemeEntity>) = themes.forEach { repository.updateItem(it) }
        })
    }
}

/** The local items first, then the server's page without the ones already there. */
private fun merge(local: List<DyThemeEntity>, remote: Pair<List<DyThemeEntity>, Int>): Pair<List<DyThemeEntity>, Int> {
    // Dedupes by uuid while keeping local order: local [a, b] with server [b, c] gives [a, b, c].
    // The page number from the server passes through unchanged.
    val known = local.map { it.uuid }.toSet()
    return Pair(local + remote.first.filter { it.uuid !in known }, remote.second)
}

/**
 * Fetches the server's page of themes with this tag and merges it after the local items.
 */
suspend fun loadRelatedByTagFromNetwork(
    context: Context, tag: DyTagsEntity, localItems: List<DyThemeEntity>, page: Int
) = merge(localItems, DyApiService.getThemesByTypeId(context, QueryType.TAG, tag.remoteId, page))

suspend fun loadItemsByCategoryFromNetwork(
    context: Context, category: DyCategoryEntity, localItems: List<DyThemeEntity>, page: Int
) = merge(localItems, DyApiService.getThemesByTypeId(context, QueryType.CATEGORY, category.remoteId, page))

/**
 * Unlike its siblings this one takes the page before localItems, so positional calls must keep
 * that order.
 */
suspend fun loadRelatedByCreatorFromNetwork(
    context: Context, creator: String, page: Int, localItems: List<DyThemeEntity>
) = merge(localItems, DyApiService.getThemesByAuthorName(context, creator, page))

suspend fun loadRelatedByColorFromNetwork(
    context: Context, color: DyColorsEntity, localItems: List<DyThemeEntity>, page: Int
) = merge(localItems, DyApiService.getThemesByTypeId(context, QueryType.COLOR, color.remoteId, page))
