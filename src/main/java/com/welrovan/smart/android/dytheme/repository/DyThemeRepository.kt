/*
 * Implements the theme repository on top of the DyRepository base by combining DyApiService calls,
 * the local DAOs from getDatabase() and per-user flags from DyLocalPrefRepository. Listings by
 * tag, category, creator and color build page 1 from local ids. When online, they then merge in
 * network results on the IO dispatcher. Later pages come straight from the API. Local scans page
 * through the DAO in fixed chunks until a short page comes back. localLastTime is filled by
 * initLatestTime and is read by getLocalItems, isNoData and loadRemoteItems, so initLatestTime
 * should run before them. Like and download changes edit the entity and then patch the cached top
 * list through updateItem.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemePageIndex
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.getAppDir
import com.welrovan.smart.android.dytheme.utils.getSystemDefaultTheme
import com.welrovan.smart.android.dytheme.utils.getSystemTheme
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.dytheme.utils.toThemeUrl
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Used as a shared singleton through the companion's instance, which is also the repository that
 * loadPlayThemes hands to loadPlayThemesTask.
 */
class DyThemeRepository : DyRepository<DyThemeEntity>() {

    /**
     * Newest theme time found in the local database. It stays 0 until initLatestTime runs, and
     * also stays 0 when the DAO returns null.
     */
    private var localLastTime: Long = 0

    companion object {
        val instance: IDyRepository<DyThemeEntity> = DyThemeRepository()
    }

    override fun getDownloadFile(context: Context, item: DyThemeEntity): File {
        // The file is named only by package name inside the "theme" app directory, so two
        // downloads with the same package name resolve to the same file.
        return File(getAppDir(context, "theme"), item.packageName)
    }

    override suspend fun getDownloadSize(context: Context, item: DyThemeEntity): String {
        // PlayStore themes report an empty size string. Every other theme type defers to the
        // base-class size lookup.
        if (item.themeType == ThemeType.PlayStore) {
            return ""
        }
        return super.getDownloadSize(context, item)
    }

    override suspend fun getDownloadUrl(context: Context, item: DyThemeEntity): String {
        // The callback lambda is empty, so only the returned value is used. A null or empty server
        // URL falls back to the entity's filePath, and both paths go through toThemeUrl.
        val url = DyApiService.downloadTheme(context, item.serverId) { }
        return if (url.isNullOrEmpty()) {
            item.filePath.toThemeUrl()
        } else {
            url.toThemeUrl()
        }
    }

    /**
     * No network call is made here. The URL comes only from the stored filePath.
     */
    override suspend fun getDownloadUrlOnly(item: DyThemeEntity): String {
        return item.filePath.toThemeUrl()
    }

    override suspend fun getTopItems(context: Context) = DyApiService.getTopThemes(context)

    override fun onDownloaded(context: Context, item: DyThemeEntity) {
        // The item is marked downloaded first, so the in-memory state is current before receivers
        // in this app get the broadcast carrying the uuid as "extra_id".
        updateDownloaded(item)
        LocalBroadcastManager.getInstance(context.applicationContext)
            .sendBroadcast(
                Intent("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD")
                    .putExtra("extra_id", item.uuid)
            )
    }

    /**
     * Returns null after an unlike, true after a like, and false when offline or when the server
     * returns null. Unliking is checked first, so it never needs the network. Only PlayStore
     * themes have their likes count written to the theme DAO. Server themes change likes only in
     * memory, after a non-null server result.
     */
    override suspend fun likeItem(context: Context, item: DyThemeEntity): Boolean? {
        when {
            item.liked -> {
                item.liked = false
                if (item.themeType == ThemeType.PlayStore) {
                    item.likes -= 1
                    getDatabase().dyThemesDao().updateTheme(item)
                }
                updateItem(item)
                DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, false)
                return null
            }

            item.themeType == ThemeType.PlayStore -> {
                item.likes += 1
                getDatabase().dyThemesDao().updateTheme(item)
                item.liked = true
                updateItem(item)
                DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, true)
                return true
            }

            // The network check comes after the PlayStore branch, so PlayStore themes can be liked
            // offline.
            context.isNetworkAvailable().not() -> {
                return false
            }

            else -> {
                val result = DyApiService.likeTheme(context, item.serverId) { }
                return if (result == null) false else {
                    item.likes += 1
                    item.liked = true
                    updateItem(item)
                    DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, true)
                    true
                }
            }
        }
    }

    /**
     * Scans every theme through the ranking query and scores its overlap with the given item.
     * Example: a theme sharing 2 tags and 1 color scores 2×7 + 1×8 = 22, while one sharing only 1
     * category scores 5 and ranks lower. Themes scoring 0 are dropped, and rows whose _id equals
     * item.id are skipped.
     */
    override suspend fun loadRelatedItems(context: Context, item: DyThemeEntity): List<DyThemeEntity> {
        checkInitDb(context)
        val dao = getDatabase().dyThemesDao()
        val limit = 50
        var offset = 0
        val relatedItems = mutableListOf<Pair<Int, Int>>()
        // The loop stops on the first page shorter than 50. When the total is an exact multiple of
        // 50, one extra empty query runs.
        do {
            val page = dao.getThemesPageForRanking(limit, offset)
            val list = page.filter { it._id != item.id }
            list.forEach { rank ->
                // Weighted overlap score: colors 8, tags 7, categories 5
                val point = rank.tags.count { element -> item.tags.contains(element) } * 7 +
                        rank.colors.count { element -> item.colors.contains(element) } * 8 +
                        rank.categories.count { element -> item.categories.contains(element) } * 5
                if (point > 0) {
                    relatedItems.add(Pair(rank._id, point))
                }
            }
            offset += page.size
        } while (page.size == limit)

        return if (relatedItems.isEmpty()) emptyList() else {
            val ids = relatedItems
                .sortedByDescending { it.second }
                .map { it.first }
            // The ids are passed in score order, in batches of 50; whether the result keeps that
            // order depends on the DAO query.
            getAllThemesByIds(context, ids)
        }
    }

    /**
     * Themes use neither hook, so appendItems and checkShouldLoadMore do nothing here.
     */
    override suspend fun appendItems() {}

    override suspend fun loadRemoteItems(context: Context, page: Int, onDone: MResultCallback) {
        // localLastTime is passed along with the page number. It is still 0 if initLatestTime has
        // not run.
        DyApiService.getThemes(context, page, localLastTime, onDone)
    }

    override suspend fun checkShouldLoadMore(items: List<DyThemeEntity>) {}

    override suspend fun loadRemoteMaster(context: Context) = DyApiService.loadThemeMaster(context)

    override suspend fun loadMasters(context: Context, callback: (Int, String?) -> Unit) {
        loadMasters(context, TagType.Theme, callback)
    }

    override fun hasEmptyItems(): Boolean {
        // True only when the cached top list is empty and neither the local nor the remote load
        // has set its loaded flag.
        return getTopItems().isEmpty() && localItemsLoaded.not() && remoteItemsLoaded.not()
    }

    override fun loadPlayThemes(context: Context) {
        // GlobalScope ties the task to no caller lifecycle, so it keeps running after the caller
        // goes away.
        GlobalScope.launch {
            loadPlayThemesTask(context, instance)
        }
    }

    override suspend fun loadRelatedByTag(
        context: Context,
        tag: DyTagsEntity,
        page: Int
    ): Pair<List<DyThemeEntity>, Int> {
        // Pages after the first go straight to the API, with no local merge and no connectivity
        // check in this method.
        if (page > 1) {
            return DyApiService.getThemesByTypeId(context, QueryType.TAG, tag.remoteId, page)
        }

        // Page 1 ids come from a full scan of themes filtered by tag, and then the themes are
        // loaded in batches.
        val localItems = getAllThemesByIds(context, getAllThemesTag(tag.remoteId))

        // When offline, only the local matches are returned and the page number is unchanged.
        if (context.isNetworkAvailable().not()) return Pair(localItems, page)

        // The base-class network helper receives the local items, so it can combine them with the
        // remote results.
        return withContext(Dispatchers.IO) {
            loadRelatedByTagFromNetwork(context, tag, localItems, page)
        }
    }

    override suspend fun loadItemsByCategory(
        context: Context,
        category: DyCategoryEntity,
        page: Int
    ): Pair<List<DyThemeEntity>, Int> {
        // Category remoteId 24 is served only by the latest-themes API and returns an empty list
        // when offline. getTopCategories keeps it whatever its count.
        if (category.remoteId == 24) {
            //New themes
            return if (context.isNetworkAvailable().not()) Pair(emptyList(), page)
            else DyApiService.getLatestThemes(context, page)
        }


        // Unlike the tag path, later category pages check connectivity first and return an empty
        // list when offline.
        if (page > 1) {
            return if (context.isNetworkAvailable().not()) Pair(emptyList(), page)
            else {
                DyApiService.getThemesByTypeId(context, QueryType.CATEGORY, category.remoteId, page)
            }
        }

        checkInitDb(context)

        val localItems = getAllThemesByIds(context, getAllThemesCategory(category.remoteId))

        if (context.isNetworkAvailable().not()) return Pair(localItems, page)

        return withContext(Dispatchers.IO) {
            loadItemsByCategoryFromNetwork(context, category, localItems, page)
        }
    }

    override suspend fun loadRelatedByCreator(
        context: Context,
        creator: String,
        page: Int
    ): Pair<List<DyThemeEntity>, Int> {
        if (page > 1) {
            return DyApiService.getThemesByAuthorName(context, creator, page)
        }

        checkInitDb(context)

        // Creator matches come from a DAO id query rather than from an in-memory scan.
        val localItems =
            getAllThemesByIds(
                context,
                getDatabase().dyThemesDao().getAllThemeIdsByCreator(creator)
            )

        if (context.isNetworkAvailable().not()) return Pair(localItems, page)

        return withContext(Dispatchers.IO) {
            loadRelatedByCreatorFromNetwork(context, creator, page, localItems)
        }
    }

    override suspend fun loadRelatedByColor(
        context: Context,
        color: DyColorsEntity,
        page: Int
    ): Pair<List<DyThemeEntity>, Int> {
        if (page > 1) {
            return DyApiService.getThemesByTypeId(context, QueryType.COLOR, color.remoteId, page)
        }

        checkInitDb(context)

        val localItems = getAllThemesByIds(context, getAllThemesColors(color.remoteId))

        if (context.isNetworkAvailable().not()) return Pair(localItems, page)

        return withContext(Dispatchers.IO) {
            loadRelatedByColorFromNetwork(context, color, localItems, page)
        }
    }

    /**
     * True only when no local timestamp is known and hasEmptyItems also reports nothing loaded.
     */
    fun isNoData(): Boolean = localLastTime == 0L && hasEmptyItems()

    override suspend fun getItem(
        context: Context,
        uniqueKey: String,
        source: String?
    ): DyThemeEntity? {
        checkInitDb(context)

        // The remote lookup is skipped when offline or when source is exactly "PlayStore". A null
        // remote result falls through to the local lookup.
        var item = if (context.isNetworkAvailable() && "PlayStore" != source)
            DyApiService.loadTheme(context, uniqueKey, source) { } else null

        if (item == null) {
            item = getLocalItem(uniqueKey)
        }
        if (item == null) {
            return null
        }
        // Marks the item viewed and records the view in prefs. Liked and downloaded are refreshed
        // from prefs before the cached top list is patched, and only then are the category, color
        // and tag lists attached.
        item.viewed = true
        DyLocalPrefRepository.toggleViewed(context, TagType.Theme, item.id)
        item.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
        item.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
        updateItem(item)
        item.categoriesList =
            getDatabase().dyCategoriesDao().getCategoriesList(item.categories, TagType.Theme)
        item.colorsList = getDatabase().dyColorsDao().getColorsList(item.colors, TagType.Theme)
        item.tagsList = getDatabase().dyTagsDao().getTagsList(item.tags, TagType.Theme)
        return item
    }

    /**
     * Lookup order: a key starting with "_" or containing "." goes to getTheme. A key shorter than
     * 10 characters skips the first step, and any other key goes to getThemeByUUID. If that
     * misses, a numeric key is tried as an id. Example: "12345" has length 5, so it skips to
     * getThemeByID(12345). "abc" is not numeric, so it reaches getTheme at the end. Each hit adds
     * 1 to views on the returned object only.
     */
    private suspend fun getLocalItem(uniqueKey: String): DyThemeEntity? {
        val dao = getDatabase().dyThemesDao()
        var item: DyThemeEntity? = when {
            uniqueKey.startsWith("_") || uniqueKey.contains(".") -> {
                dao.getTheme(uniqueKey)?.apply { views += 1 }
            }

            uniqueKey.length < 10 -> null
            else -> dao.getThemeByUUID(uniqueKey)?.apply { views += 1 }
        }
        if (item == null) {
            item = uniqueKey.toIntOrNull()?.let { id -> dao.getThemeByID(id)?.apply { views += 1 } }
        }
        if (item != null) {
            return item
        }
        // For keys starting with "_" or containing "." that missed the first time, getTheme runs
        // again here.
        item = dao.getTheme(uniqueKey)?.apply { views += 1 }
        return item
    }

    override suspend fun getTopCategories(): List<DyCategoryEntity> {
        return getDatabase().dyCategoriesDao().getCategories(TagType.Theme)
            .filter { it.count > 1 || it.remoteId == 24 }
    }

    override suspend fun loadTrending(context: Context): List<TrendingItem> {
        val items = loadTrending(context, TagType.Theme)
        if (items.isEmpty()) {
            return items
        }
        val dao = getDatabase().dyThemesDao()
        val colorsDao = getDatabase().dyColorsDao()
        // Every trending item gets its colors list. When a local theme exists with the same id, it
        // is attached with its own colors list.
        items.forEach {
            it.colorsList = colorsDao.getColorsList(it.colors, TagType.Theme)
            val theme = dao.getThemeByID(it.id)
            if (theme != null) {
                theme.colorsList = colorsDao.getColorsList(theme.colors, TagType.Theme)
                it.theme = theme
            }
        }
        return items
    }

    override suspend fun getUpdatedLocalItem(uuid: String): DyThemeEntity? {
        return getDatabase().dyThemesDao().getThemeByUUID(uuid)
    }

    override suspend fun getColors(context: Context): List<DyColorsEntity> {
        checkInitDb(context)

        var list = getDatabase().dyColorsDao().getTopColors(TagType.Theme)

        // A top list of 4 or fewer entries is replaced by the full color list. Example: 3 top
        // colors means all theme colors are returned.
        if (list.size <= 4) {
            list = getDatabase().dyColorsDao().getColors(TagType.Theme)
        }

        return list
    }

    override suspend fun getCategories(context: Context): List<DyCategoryEntity> {
        checkInitDb(context)

        return getDatabase().dyCategoriesDao().getCategories(TagType.Theme)
    }

    override suspend fun getAllCreators(context: Context): List<String> {
        checkInitDb(context)

        return getDatabase().dyThemesDao().getCreators()
    }

    override suspend fun getTags(context: Context): List<DyTagsEntity> {
        checkInitDb(context)

        var list = getDatabase().dyTagsDao().getTopTags(TagType.Theme)

        // Same fallback as getColors: 4 or fewer top tags means the full tag list is returned.
        if (list.size <= 4) {
            list = getDatabase().dyTagsDao().getTags(TagType.Theme)
        }

        return list
    }

    override suspend fun loadDownloads(context: Context): List<DyThemeEntity> {
        checkInitDb(context)

        // Scans the whole index, keeps themes whose package is marked downloaded in prefs, and
        // then loads the full entities with liked refreshed and downloaded set true.
        val items = getAllThemesIndex(context).filter {
            DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
        }.let { list ->
            getDatabase().dyThemesDao().getAllThemesByIds(list.map { it._id }.toMutableList()).map {
                it.apply {
                    liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, this.id)
                    downloaded = true
                }
            }
        }.toMutableList().apply {
            val pack = DyLocalPrefRepository.getIconPack(context.applicationContext)
            // Sorting on a Boolean puts true first, so the theme whose packageName equals the
            // stored icon pack moves to the front, while the rest keep their relative order.
            this.sortByDescending { it.packageName == pack }
        }
        // The two system themes are inserted at positions 0 and 1 after sorting, so they come
        // before the icon-pack match.
        items.add(0, getSystemDefaultTheme(context))
        items.add(1, getSystemTheme(context))
        return items
    }

    override suspend fun loadWishlistItems(context: Context): List<DyThemeEntity> {
        checkInitDb(context)

        // Checks every local theme id against the wishlist pref, one pref lookup per theme, before
        // loading the matching entities.
        val items = getAllThemesIds(context).associateWith { id ->
            DyLocalPrefRepository.isInWishList(context, TagType.Theme, id)
        }.filter { it.value }.keys.let {
            getDatabase().dyThemesDao().getAllThemesByIds(it.toList())
        }.map {
            it.apply {
                liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, this.id)
                downloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
            }
        }

        return items
    }

    override suspend fun loadLikedItems(context: Context): List<DyThemeEntity> {
        checkInitDb(context)

        // Same pattern as the wishlist, filtered by the liked pref. Liked is therefore set true
        // without another lookup.
        val items = getAllThemesIds(context).associateWith { id ->
            DyLocalPrefRepository.isLiked(context, TagType.Theme, id)
        }.filter { it.value }.keys.let {
            getDatabase().dyThemesDao().getAllThemesByIds(it.toList())
        }.map {
            it.apply {
                liked = true
                downloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
            }
        }

        return items
    }

    override suspend fun searchQuery(
        context: Context,
        query: String,
        page: Int
    ): Pair<List<DyThemeEntity>, Int> {
        return DyApiService.searchThemeQuery(context, query, page)
    }

    override suspend fun searchLocalItems(query: String) =
        getDatabase().dyThemesDao().searchThemesIndex(query)

    /**
     * Replaces the entry with the same id in the cached top list, so open screens see the new
     * liked and downloaded state. If the item is not in the list, nothing changes.
     */
    override fun updateItem(item: DyThemeEntity) {
        val list = getTopItems()
        if (list.isNotEmpty()) {
            val idx = list.indexOfFirst { it.id == item.id }
            if (idx >= 0) {
                list[idx] = item
            }
        }
    }

    override fun updateDownloaded(item: DyThemeEntity) {
        item.downloaded = true
        // The downloads count changes only in memory and in the cached top list. Nothing is
        // written to the DAO here.
        item.downloads += 1
        updateItem(item)
    }

    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        checkInitDb(context)
        localLastTime = getDatabase().dyThemesDao().getLatestThemeTime() ?: 0
        logMessage("Theme Last Time =>  $localLastTime  :${localLastTime.convertMillisToISO8601()} ${localLastTime.convertMillisToISO8601().parseTimeToMs()} --server $prefUpdatedTime : ${prefUpdatedTime.convertMillisToISO8601()}")
        // More items can be loaded unless the local data is already at least as new as the server's
        canLoadMore = prefUpdatedTime == 0L || localLastTime == 0L || prefUpdatedTime > localLastTime
        logMessage("initLatestTime=> $canLoadMore")
    }

    /**
     * Walks the page index 50 rows at a time, adding each page's actual size to the offset, until
     * a short page ends the loop.
     */
    private suspend fun getAllThemesIndex(context: Context): MutableList<DyThemePageIndex> {
        checkInitDb(context)
        val limit = 50
        var offset = 0
        val list = arrayListOf<DyThemePageIndex>()
        do {
            val items = getDatabase().dyThemesDao().getThemesPageIndex(limit, offset)
            list.addAll(items)
            offset += items.size
        } while (items.size == limit)
        return list
    }

    private suspend fun getAllThemesIds(context: Context): MutableList<Int> {
        checkInitDb(context)
        // Id scans use pages of 100, and the loop ends the same way as getAllThemesIndex.
        val limit = 100
        var offset = 0
        val list = arrayListOf<Int>()
        do {
            val items = getDatabase().dyThemesDao().getThemesPageIds(limit, offset)
            list.addAll(items)
            offset += items.size
        } while (items.size == limit)
        return list
    }

    private suspend fun getAllThemesColors(colorId: Int): List<Int> {
        val limit = 80
        var offset = 0
        val items = mutableListOf<Int>()
        do {
            val list = getDatabase().dyThemesDao().getThemesPageColor(limit, offset)
            // The color match is filtered in memory on each 80-row page rather than in the query.
            items.addAll(list.filter { it.colors.contains(colorId) }.map { it._id })
            offset += list.size
        } while (list.size == limit)
        return items
    }

    private suspend fun getAllThemesCategory(categoryId: Int): List<Int> {
        val limit = 80
        var offset = 0
        val items = mutableListOf<Int>()
        do {
            val list = getDatabase().dyThemesDao().getThemesPageCategory(limit, offset)
            // Same in-memory filter as getAllThemesColors, applied to category ids.
            items.addAll(list.filter { it.categories.contains(categoryId) }.map { it._id })
            offset += list.size
        } while (list.size == limit)
        return items
    }

    private suspend fun getAllThemesTag(tagId: Int): List<Int> {
        val limit = 50
        var offset = 0
        val items = mutableListOf<Int>()
        do {
            val list = getDatabase().dyThemesDao().getThemesPageTag(limit, offset)
            // Same in-memory filter, on 50-row pages, applied to tag ids.
            items.addAll(list.filter { it.tags.contains(tagId) }.map { it._id })
            offset += list.size
        } while (list.size == limit)
        return items
    }

    /**
     * Slices the ids into chunks of 50 with drop and take, queries each chunk, and sets downloaded
     * and liked from prefs. Example: 120 ids are fetched as 50, 50 and 20, and the loop stops
     * because 20 is less than 50. An empty id list breaks at once and returns an empty list.
     */
    private suspend fun getAllThemesByIds(context: Context, ids: List<Int>): List<DyThemeEntity> {
        val limit = 50
        var offset = 0
        val items = arrayListOf<DyThemeEntity>()
        do {
            val list = ids.drop(offset).take(limit)
            if (list.isEmpty()) {
                break
            }
            getDatabase().dyThemesDao().getThemesByIds(list).forEach { item ->
                item.downloaded =
                    DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
                item.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
                items.add(item)
            }
            offset += list.size
        } while (list.size == limit)
        return items
    }

    override suspend fun getLocalItems(context: Context): List<DyThemeEntity> {
        // Returns nothing until initLatestTime has found a non-zero time. Otherwise the themes
        // from localLastTime are loaded and returned in a random order on each call.
        if (localLastTime == 0L) return emptyList()
        val list = getDatabase().dyThemesDao().getAllThemeIdsFrom(localLastTime)
        val items = getAllThemesByIds(context, list)
        logMessage("getLocalItems=> ${list.size} -> ${items.size}")
        return items.shuffled()
    }
}
