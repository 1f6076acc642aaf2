/*
 * Supplies wallpaper items to the app by combining a local database (through DAOs on the inherited
 * `database`), remote calls through DyApiService, and per-item flags kept by
 * DyLocalPrefRepository. Most reads call checkInitDb, query a DAO, then overlay the liked and
 * downloaded state from preferences before returning entities. The tag, color, creator and
 * category loaders build page 1 from local rows and use the server for later pages, and fall back
 * to a term search when both sources are empty. One shared instance holds localLastTime, which
 * initLatestTime sets and getLocalItems and loadRemoteItems read, so initLatestTime has to run
 * before those two return anything useful.
 */
package com.welrovan.smart.android.dytheme.repository

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyRankData
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperPageIndex
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.getAppDir
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl

import java.io.File
import java.util.Locale

import kotlin.math.log10
import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wallpaper-specific repository that fills the DyRepository hooks for DyWallpaperEntity. Private
 * helpers at the end page through the DAO in fixed-size chunks.
 */
class DyWallpaperRepository : DyRepository<DyWallpaperEntity>() {

    companion object {
        private const val LOG_TAG = "DyWallpaperRepository"
        /**
         * The instance is created eagerly with the companion, and getInstance hands out only this
         * one, so every caller shares localLastTime and the cached top items.
         */
        private val instance: IDyRepository<DyWallpaperEntity> = DyWallpaperRepository()
        fun getInstance(): IDyRepository<DyWallpaperEntity> = instance
    }

    /**
     * Newest local wallpaper timestamp read by initLatestTime. A value of 0 means no row was
     * found, and getLocalItems then returns an empty list.
     */
    private var localLastTime: Long = 0

    override suspend fun getUpdatedLocalItem(uuid: String): DyWallpaperEntity? {
        return database.dyWallpapersDao().getWallpaperByUUID(uuid)
    }

    /**
     * Loads the trending list for the wallpaper tag type, then fills each entry's colorsList from
     * its color ids. When a local row matches the entry's id, it also attaches that wallpaper;
     * otherwise the entry's wallpaper is left as it was.
     */
    override suspend fun loadTrending(context: Context): MutableList<TrendingItem> {
        val list = loadTrending(context, TagType.Wallpaper)
        if (list.isEmpty()) return list
        val wallpapersDao = database.dyWallpapersDao()
        val colorsDao = database.dyColorsDao()
        list.forEach {
            it.colorsList = colorsDao.getColorsList(
                it.colors, TagType.Wallpaper
            )
            wallpapersDao.getWallpaperByID(it.id)?.let { wallpaper ->
                it.wallpaper = wallpaper
            }
        }
        return list
    }

    /**
     * Returns true as soon as any of these holds: the cached top list is non-empty, remote items
     * were loaded, or local items were loaded.
     */
    override fun hasEmptyItems(): Boolean =
        getTopItems().isNotEmpty() || remoteItemsLoaded || localItemsLoaded

    override suspend fun getTopItems(context: Context) = DyApiService.getTopWallpaper(context)
    override suspend fun appendItems() = Unit

    /**
     * Updates counters and the cached top-list copy first, then sends an in-process local
     * broadcast carrying the item's uuid so receivers can refresh that wallpaper.
     */
    override fun onDownloaded(context: Context, item: DyWallpaperEntity) {
        updateDownloaded(item)
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DOWNLOAD").putExtra(
                "extra_id", item.uuid
            )
        )
    }

    /**
     * Reports the real size only for a downloaded item whose file exists and is non-empty. Every
     * other case falls through to the base implementation.
     */
    override suspend fun getDownloadSize(context: Context, item: DyWallpaperEntity): String {
        if (item.isDownloaded) {
            val file = getDownloadFile(context, item)
            if (file.exists()) {
                val fileSize = file.length()
                if (fileSize > 0L) {
                    val units = arrayOf("B", "KB", "MB", "GB", "TB")
                    // Finds the 1024-based unit index as floor(log10(size) / log10(1024)). For
                    // example, 1,572,864 bytes gives 6.197 / 3.010 ≈ 2.06, so the index is 2 and
                    // the output is 1572864 / 1024² = "1.50 MB".
                    val digitGroups = (log10(fileSize.toDouble()) / log10(1024.0)).toInt()
                    return String.format(
                        Locale.ENGLISH,
                        "%.2f %s",
                        (fileSize / 1024.0.pow(digitGroups.toDouble())),
                        units[digitGroups]
                    )
                }
            }
        }
        return super.getDownloadSize(context, item)
    }

    /**
     * Online, the item comes from the server. When offline, or when the server returns null, the
     * local row for uniqueKey is used, its views are incremented in memory, and null is returned
     * if no row exists. Either way the item is marked viewed, its liked and downloaded flags are
     * refreshed, it replaces its copy in the top list, and its category, color and tag id lists
     * are resolved into entity lists.
     */
    override suspend fun getItem(
        context: Context,
        uniqueKey: String,
        source: String?
    ): DyWallpaperEntity? {
        checkInitDb(context)
        val isNetworkAvailable = context.isNetworkAvailable()
        val item = if (isNetworkAvailable) DyApiService.loadWallpaper(
            context, uniqueKey, source, { }
        ) else null
        // Fall back to the local copy when the server gives nothing
        val entity = item ?: run {
            // The key is logged only on the offline path, not when an online request returns
            // nothing.
            if (!isNetworkAvailable) Log.e("ID=>", uniqueKey)
            database.dyWallpapersDao().getWallpaper(uniqueKey)?.apply {
                views++
            } ?: return null
        }
        entity.viewed = true
        // Viewed state is recorded by serverId, while liked state on the next lines is looked up
        // by id and downloaded state by uuid.
        DyLocalPrefRepository.toggleViewed(context, TagType.Wallpaper, entity.serverId)
        entity.isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, entity.uuid)
        entity.isLiked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, entity.id)
        updateItem(entity)
        entity.categoriesList =
            database.dyCategoriesDao().getCategoriesList(entity.categories, TagType.Wallpaper)
        entity.colorsList =
            database.dyColorsDao().getColorsList(entity.colors, TagType.Wallpaper)
        entity.tagsList =
            database.dyTagsDao().getTagsList(entity.tags, TagType.Wallpaper)
        return entity
    }

    override suspend fun getColors(
        context: Context
    ): List<DyColorsEntity> {
        checkInitDb(context)
        // The top colors are used only when there are more than four. With exactly four, the full
        // color list for wallpapers is returned instead.
        return database.dyColorsDao().getTopColors(TagType.Wallpaper).takeIf {
            it.size > 4
        } ?: database.dyColorsDao().getColors(TagType.Wallpaper)
    }

    override suspend fun getCategories(
        context: Context
    ): List<DyCategoryEntity> {
        // No checkInitDb here, so this expects the database to have been initialised by an earlier
        // call.
        return database.dyCategoriesDao().getCategories(TagType.Wallpaper)
    }

    override suspend fun getTags(context: Context): MutableList<DyTagsEntity> {
        checkInitDb(context)
        // Same rule as getColors: more than four top tags, or else the full tag list.
        return database.dyTagsDao().getTopTags(TagType.Wallpaper).takeIf {
            it.size > 4
        } ?: database.dyTagsDao().getTags(TagType.Wallpaper)
    }

    /**
     * Ensures the per-item directory named by uuid exists under the app's wallpaper folder, which
     * mkdirs leaves untouched if it is already there. Returns the path of wallpaper.jpg inside it
     * without creating that file.
     */
    override fun getDownloadFile(context: Context, item: DyWallpaperEntity): File {
        val file = File(getAppDir(context, "wallpaper"), item.uuid)
        file.mkdirs()
        return File(file, "wallpaper.jpg")
    }

    override suspend fun getDownloadUrlOnly(item: DyWallpaperEntity) = item.filePath.toWallpaperUrl()

    /**
     * Asks the server for a download path. A null or empty reply falls back to the item's stored
     * filePath, and both are turned into a URL by toWallpaperUrl.
     */
    override suspend fun getDownloadUrl(context: Context, item: DyWallpaperEntity): String? {
        return DyApiService.downloadWallpaper(
            context, item.serverId, { }
        ).takeIf {
            it.isNullOrEmpty().not()
        }?.toWallpaperUrl() ?: item.filePath.toWallpaperUrl()
    }

    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        checkInitDb(context)
        localLastTime = database.dyWallpapersDao().getLatestWallpaperTime() ?: 0L
        logMessage(
            "Wallpaper Last Time =>  $localLastTime  :${localLastTime.convertMillisToISO8601()}" +
                    " --server $prefUpdatedTime : ${prefUpdatedTime.convertMillisToISO8601()}"
        )
        // More loading is disabled only when both times are known and the server time is not
        // newer. For example, a server time of 1000 with a local time of 1200 gives false, while a
        // local time of 0 always gives true.
        canLoadMore = !(prefUpdatedTime != 0L && localLastTime != 0L && prefUpdatedTime <= localLastTime)
    }

    override
    suspend fun searchLocalItems(query: String) = database.dyWallpapersDao().searchWallpapersIndex(query)

    /**
     * Returns local rows from localLastTime in random order, with liked and downloaded flags taken
     * from preferences.
     */
    override suspend fun getLocalItems(context: Context): List<DyWallpaperEntity> {
        if (localLastTime == 0L) return emptyList()
        return database.dyWallpapersDao().getAllWallpapersFrom(localLastTime).map {
            it.isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
            it.isLiked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
            it
        }.shuffled()
    }

    override suspend fun loadRemoteItems(context: Context, page: Int, onDone: DoneCallback) {
        // localLastTime is passed to the server call, so remote paging depends on initLatestTime
        // having run.
        DyApiService.getWallpapers(context, page, localLastTime, onDone)
    }

    override suspend fun checkShouldLoadMore(items: List<DyWallpaperEntity>) = Unit

    override suspend fun loadRemoteMaster(context: Context) =
        DyApiService.loadWallpaperMaster(context)

    override suspend fun loadMasters(context: Context, callback: LoadMasterCallback) {
        loadMasters(context, TagType.Wallpaper, callback)
    }

    /**
     * Scans every stored wallpaper in pages of 50 and keeps each one that shares at least one
     * color, tag or category with the given item. The kept wallpapers are then loaded in
     * descending score order.
     */
    override suspend fun loadRelatedItems(context: Context, item: DyWallpaperEntity): List<DyWallpaperEntity> {
        checkInitDb(context)

        val result = ArrayList<Pair<Int, Int>>()
        val limit = 50
        var offset = 0
        // The first page is fetched before the loop so the do-while body always has data to score.
        // A final page of exactly 50 leads to one extra query that returns empty, after which the
        // loop ends.
        var data : List<DyRankData> = database.dyWallpapersDao().getWallpapersPageForRanking(limit, offset)

        do {
            // The item itself is excluded so it never appears among its own related results.
            val pageItems = data.filter { it._id != item.id }

            // Score each wallpaper by the colors, tags and categories it shares with the item
            for (card in pageItems) {
                val colorOverlap = card.colors.count { item.colors.contains(it) }
                val tagOverlap = card.tags.count { item.tags.contains(it) }
                val categoryOverlap = card.categories.count { item.categories.contains(it) }

                // Colors weigh most. For example, 2 shared tags, 1 shared color and no shared
                // category give 2·7 + 1·8 = 22, and a wallpaper with no overlap scores 0 and is
                // dropped.
                val score = tagOverlap * 7 + colorOverlap * 8 + categoryOverlap * 5

                if (score > 0) {
                    result.add(card._id to score)
                }
            }

            offset += data.size
            if (data.size != limit) {
                break
            }
            data = database.dyWallpapersDao().getWallpapersPageForRanking(limit, offset)
        } while (true)

        if (result.isEmpty()) return emptyList()

        // sortedByDescending is stable, so wallpapers with equal scores keep the order in which
        // the pages were read.
        val sortedResult = result.sortedByDescending { it.second }
        val ids = sortedResult.map { it.first }

        return getAllWallpapersByIds(context, ids)
    }

    /**
     * Pages after the first go straight to the server with no network check. Page 1 is built from
     * local rows matching the tag and is returned as-is when offline.
     */
    override suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int):
            Pair<List<DyWallpaperEntity>, Int> {
        if (page > 1) {
            return DyApiService.getWallpapersByTypeId(context, QueryType.TAG, tag.remoteId, page)
        }
        checkInitDb(context)
        val ids = getAllWallpapersTag(tag.remoteId)
        val localData = getAllWallpapersByIds(context, ids)
        if (context.isNetworkAvailable().not()) return Pair(localData, page)
        return withContext(Dispatchers.IO) {
            var nextPage = page
            // Online, the local list only decides whether the search fallback runs; it is not
            // itself returned, so an empty server page with local matches yields an empty list.
            val result = DyApiService.getWallpapersByTypeId(context, QueryType.TAG, tag.remoteId, nextPage).first
            if (result.isNotEmpty()) nextPage++
            (if (result.isEmpty() && localData.isEmpty() && nextPage == 1) {
                DyApiService.getWallpapers(context, term = tag.name, true).first
            } else result).let {
                // The page is advanced only when something was returned. For example, a non-empty
                // server page 1 yields page 2, and an empty result keeps page 1.
                Pair(it, if (it.isEmpty()) page else nextPage)
            }
        }
    }

    override suspend fun loadRelatedByColor(
        context: Context,
        color: DyColorsEntity,
        page: Int
    ): Pair<List<DyWallpaperEntity>, Int> {
        if (page > 1) {
            return DyApiService.getWallpapersByTypeId(context, QueryType.COLOR, color.remoteId, page)
        }
        checkInitDb(context)
        val ids = getAllWallpapersColors(color.remoteId)
        val localData = getAllWallpapersByIds(context, ids)
        // Follows the tag loader, except there is no nextPage check. A non-empty fallback search
        // by color name therefore also advances the page to page + 1.
        return when {
            context.isNetworkAvailable().not() -> Pair(localData, page)
            else -> withContext(Dispatchers.IO) {
                DyApiService.getWallpapersByTypeId(
                    context,
                    QueryType.COLOR, color.remoteId, page
                ).first.let {
                    if (it.isEmpty() && localData.isEmpty()) {
                        DyApiService.getWallpapers(context, term = color.name, true).first
                    } else it
                }.let { Pair(it, if(it.isEmpty()) page else page + 1) }
            }
        }
    }

    override suspend fun getAllCreators(context: Context) = run {
        checkInitDb(context)
        database.dyWallpapersDao().getCreators()
    }

    override suspend fun loadRelatedByCreator(
        context: Context,
        creator: String,
        page: Int
    ): Pair<List<DyWallpaperEntity>, Int> {
        if (page > 1) {
            return DyApiService.getWallpapersByAuthorName(context, creator, page)
        }
        checkInitDb(context)
        // Local creator matches are de-duplicated by id before they are used offline or used to
        // decide the fallback.
        val localData = database.dyWallpapersDao().getAllWallpapersByCreator(
            creator
        ).distinctBy { it.id }
        return if (context.isNetworkAvailable().not()) {
            Pair(localData, page)
        } else withContext(Dispatchers.IO) {
            // Online, the server page or a name search replaces the local list. The page advances
            // by one only when the returned list is non-empty.
            DyApiService.getWallpapersByAuthorName(context, creator, page)
                .first.let {
                    if (it.isEmpty() && localData.isEmpty()) {
                        DyApiService.getWallpapers(context, term = creator, true).first
                    } else it
                }.let {
                    Pair(it, if(it.isEmpty()) page else page + 1)
                }
        }
    }

    override suspend fun loadItemsByCategory(
        context: Context,
        category: DyCategoryEntity,
        page: Int
    ) : Pair<List<DyWallpaperEntity>, Int> {
        // Category 16 is served by the latest wallpapers endpoint
        if (category.remoteId == 16) {
            // This endpoint has no local copy, so offline yields an empty list with the page
            // unchanged.
            if (context.isNetworkAvailable().not()) {
                return Pair(emptyList(), page)
            }
            return DyApiService.getLatestWallpapers(context, page)
        }

        if (page > 1) {
            // Unlike the tag and color loaders, later pages check the network first and return an
            // empty list when offline.
            if (context.isNetworkAvailable().not()) return Pair(emptyList(), page)
            return DyApiService.getWallpapersByTypeId(context, QueryType.CATEGORY, category.remoteId, page)
        }
        checkInitDb(context)
        val ids = getAllWallpapersCategory(category.remoteId)
        val localData = getAllWallpapersByIds(context, ids)
        return if (context.isNetworkAvailable().not()) {
            Pair(localData, page)
        } else withContext(Dispatchers.IO) {
            var nextPage = page
            val result = DyApiService.getWallpapersByTypeId(context, QueryType.CATEGORY, category.remoteId, nextPage).first
            if (result.isNotEmpty()) nextPage++
            (if (result.isEmpty() && localData.isEmpty() && nextPage == 1) {
                DyApiService.getWallpapers(context, term = category.name, true).first
            } else result).let {
                Pair(it, if (it.isEmpty()) page else nextPage)
            }
        }
    }

    override suspend fun searchQuery(context: Context, query: String, page: Int) =
        DyApiService.searchWallpaperQuery(context, query, page)

    /**
     * Replaces the first cached top-list entry whose id matches, so later reads of that list see
     * the new flags and counters. Items not in the list are ignored.
     */
    override fun updateItem(item: DyWallpaperEntity) {
        if (getTopItems().isNotEmpty()) {
            val index = getTopItems().indexOfFirst { it.id == item.id }
            if(index >= 0) {
                getTopItems()[index] = item
            }
        }
    }

    override fun updateDownloaded(item: DyWallpaperEntity) {
        item.isDownloaded = true
        // The counter is only increased locally here; nothing in this method sends it to a server.
        item.downloads++

        updateItem(item)
    }

    override suspend fun getTopCategories(): List<DyCategoryEntity> {
        // Keeps categories holding more than one wallpaper, plus category 16 whatever its count.
        return database.dyCategoriesDao().getCategories(TagType.Wallpaper).filter {
            (it.count > 1 || it.remoteId == 16)
        }
    }

    /**
     * The return value has three outcomes. Un-liking is local only and returns null. When offline
     * the call returns false. Otherwise it returns true only when the server's reply is non-null
     * and non-empty, in which case likes, isLiked, the cached copy and preferences are updated; a
     * null or empty reply leaves everything unchanged and returns false.
     */
    override suspend fun likeItem(context: Context, item: DyWallpaperEntity): Boolean? {
        return if (item.isLiked) {
            item.isLiked = false
            updateItem(item)
            DyLocalPrefRepository.toggleLiked(context, TagType.Wallpaper, item.id, false)
            null
        } else {
            if (context.isNetworkAvailable().not()) false
            else DyApiService.likeWallpaper(
                context, item.serverId, { }
            ).takeIf {
                it.isNullOrEmpty().not()
            }?.also {
                item.likes++
                item.isLiked = true
                updateItem(item)
                DyLocalPrefRepository.toggleLiked(context, TagType.Wallpaper, item.id, true)
            } != null
        }
    }

    override suspend fun loadDownloads(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)
        // Walks the full page index, keeps rows that preferences mark as downloaded, then loads
        // all of them with a single DAO call by their _id values.
        return getAllWallpapersIndex(context).filter {
            DyLocalPrefRepository.isDownloadedWallpaper(
                context, it.uuid
            )
        }.let {
            database.dyWallpapersDao().getAllWallpapersByIds(it.map { wallpaper -> wallpaper._id }.toMutableList())
        }.map {
            it.apply {
                isLiked = DyLocalPrefRepository.isLiked(
                    context, TagType.Wallpaper, it.id
                )
                isDownloaded = true
            }
        }.let {
            // getWallpaperId exists only from API 24, so on older devices the list is returned
            // unsorted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Any failure, or a device without wallpaper support, yields 0 as the current id.
                // The sort below then only promotes an item whose stored id also equals 0.
                val currentWallId = try {
                    val wpm = WallpaperManager.getInstance(context.applicationContext)
                    if (wpm.isWallpaperSupported) {
                        wpm.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
                    } else 0
                } catch (ignore: Throwable) {
                    0
                }
                // The wallpaper currently set on the system comes first
                it.sortedByDescending { wallpaper ->
                    DyLocalPrefRepository.getWallpaperId(context, wallpaper.uuid) == currentWallId
                }
            } else it
        }
    }

    override suspend fun loadWishlistItems(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)

        // Collects every stored id and keeps only those that preferences mark as wishlisted.
        val wallpapersIndex = getAllWallpapersIds(context).associateWith {
            DyLocalPrefRepository.isInWishList(context, TagType.Wallpaper, it)
        }.filter { it.value }.keys.toList()

        // getAllWallpapersByIds already sets both flags, so these assignments repeat the same
        // preference lookups.
        return getAllWallpapersByIds(context, wallpapersIndex).map {
            it.apply {
                isLiked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(
                    context, it.uuid
                )
            }
        }
    }

    override suspend fun loadLikedItems(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)

        // Selects liked ids from preferences, so isLiked can be set to true directly below without
        // another lookup.
        val wallpapersIndex = getAllWallpapersIds(context).associateWith {
            DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it)
        }.filter {
            it.value
        }.keys.toList()

        return getAllWallpapersByIds(context, wallpapersIndex).map {
            it.apply {
                isLiked = true
                isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(
                    context, it.uuid
                )
            }
        }
    }

    /**
     * Loads entities for the given ids in chunks of 50 and sets liked and downloaded flags on
     * each. For example, 120 ids are loaded as chunks of 50, 50 and 20, and the short last chunk
     * ends the loop. An empty id list returns immediately.
     */
    private suspend fun getAllWallpapersByIds(
        context: Context,
        wallpapersIndex: List<Int>
    ): List<DyWallpaperEntity> {
        val result = mutableListOf<DyWallpaperEntity>()
        val limit = 50
        var offset = 0
        while (true) {
            // drop re-walks the id list from its start for every chunk.
            val chunk = wallpapersIndex.drop(offset).take(limit)
            if (chunk.isEmpty()) break
            val currentWallpapers = database.dyWallpapersDao().getWallpapersByIds(chunk).onEach {
                it.isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                it.isLiked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
            }
            result.addAll(currentWallpapers)
            offset += chunk.size
            if (chunk.size != limit) {
                break
            }
        }
        return result
    }

    /**
     * Pages through the lightweight index rows 50 at a time until a short page arrives. A total
     * that is an exact multiple of 50 costs one extra empty query.
     */
    private suspend fun getAllWallpapersIndex(context: Context): MutableList<DyWallpaperPageIndex> {
        checkInitDb(context)
        val wallpapersIndex = mutableListOf<DyWallpaperPageIndex>()
        val limit = 50
        var offset = 0
        do {
            val currentWallpapers = database.dyWallpapersDao().getWallpapersPageIndex(limit, offset)
            wallpapersIndex.addAll(currentWallpapers)
            offset += currentWallpapers.size
        } while (currentWallpapers.size == limit)
        return wallpapersIndex
    }

    /**
     * Same paging as getAllWallpapersIndex, with pages of 100 ids.
     */
    private suspend fun getAllWallpapersIds(context: Context): MutableList<Int> {
        checkInitDb(context)
        val wallpapersIndex = mutableListOf<Int>()
        val limit = 100
        var offset = 0
        do {
            val currentWallpapers = database.dyWallpapersDao().getWallpapersPageIds(limit, offset)
            wallpapersIndex.addAll(currentWallpapers)
            offset += currentWallpapers.size
        } while (currentWallpapers.size == limit)
        return wallpapersIndex
    }

    /**
     * The DAO page carries no color argument, so every row is read in pages of 80 and matched in
     * memory against its colors list. The result keeps database order.
     */
    private suspend fun getAllWallpapersColors(color: Int): MutableList<Int> {
        val wallpapersIndex = mutableListOf<Int>()
        val limit = 80
        var offset = 0
        do {
            val currentWallpapers = database.dyWallpapersDao().getWallpapersPageColor(limit, offset)
            wallpapersIndex.addAll(currentWallpapers.filter {
                color in it.colors
            }.map {
                it._id
            })
            offset += currentWallpapers.size
        } while (currentWallpapers.size == limit)
        return wallpapersIndex
    }

    /**
     * Same in-memory scan as the color helper, matching against each row's categories in pages of
     * 80.
     */
    private suspend fun getAllWallpapersCategory(category: Int): MutableList<Int> {
        val wallpapersIndex = mutableListOf<Int>()
        val limit = 80
        var offset = 0
        do {
            val currentWallpapers = database.dyWallpapersDao().getWallpapersPageCategory(limit,
                offset
            )
            wallpapersIndex.addAll(currentWallpapers.filter {
                category in it.categories
            }.map {
                it._id
            })
            offset += currentWallpapers.size
        } while (currentWallpapers.size == limit)
        return wallpapersIndex
    }

    /**
     * Same in-memory scan, matching against each row's tags in pages of 50.
     */
    private suspend fun getAllWallpapersTag(tag: Int): MutableList<Int> {
        val wallpapersIndex = mutableListOf<Int>()
        val limit = 50
        var offset = 0
        do {
            val currentWallpapers = database.dyWallpapersDao().getWallpapersPageTag(limit, offset)
            wallpapersIndex.addAll(currentWallpapers.filter {
                tag in it.tags
            }.map {
                it._id
            })
            offset += currentWallpapers.size
        } while (currentWallpapers.size == limit)
        return wallpapersIndex
    }

}
