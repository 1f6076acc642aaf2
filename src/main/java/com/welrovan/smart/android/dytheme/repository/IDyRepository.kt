package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import java.io.File

/** How many items came (or the masters stored) and an error message, null on success. */
typealias DoneCallback = (Int, String?) -> Unit
/**
 * All three aliases are the same function type, so one lambda fits each of them.
 */
typealias MResultCallback = DoneCallback
typealias LoadMasterCallback = (Int, String?) -> Unit

/**
 * A catalogue (themes or wallpapers) as the screens use it: items from the local database and the
 * theme server, the masters, the user's likes and downloads. Paged server listings give the items
 * with the next page to ask for.
 */
interface IDyRepository<T> {
    /**
     * Starts true in DyRepository.
     */
    var canLoadMore: Boolean

    suspend fun initLatestTime(context: Context, prefUpdatedTime: Long)
    suspend fun getLocalItems(context: Context): List<T>
    suspend fun loadRemoteItems(context: Context, page: Int, onDone: MResultCallback)
    suspend fun checkShouldLoadMore(items: List<T>)
    suspend fun appendItems()
    fun hasEmptyItems(): Boolean
    /**
     * This returns the repository's own list, so changing it changes the top list; the overload
     * with a context loads the items from the server instead.
     */
    fun getTopItems(): MutableList<T>
    suspend fun getTopItems(context: Context): List<T>
    suspend fun loadTrending(context: Context): List<TrendingItem>

    suspend fun getItem(context: Context, uniqueKey: String, source: String?): T?
    suspend fun getUpdatedLocalItem(uuid: String): T?
    fun updateItem(item: T)
    suspend fun likeItem(context: Context, item: T): Boolean?
    suspend fun loadRelatedItems(context: Context, item: T): List<T>
    /**
     * The Int is the next page to ask for; the DyRepository loaders put the local items ahead of
     * the server's page.
     */
    suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int): Pair<List<T>, Int>
    suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int): Pair<List<T>, Int>
    suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int): Pair<List<T>, Int>
    suspend fun loadItemsByCategory(context: Context, category: DyCategoryEntity, page: Int): Pair<List<T>, Int>
    suspend fun searchQuery(context: Context, query: String, page: Int): Pair<List<T>, Int>
    suspend fun searchLocalItems(query: String): List<Any>

    suspend fun loadRemoteMaster(context: Context): Boolean
    suspend fun loadMasters(context: Context, callback: LoadMasterCallback)
    suspend fun getColors(context: Context): List<DyColorsEntity>
    suspend fun getCategories(context: Context): List<DyCategoryEntity>
    suspend fun getTopCategories(): List<DyCategoryEntity>
    suspend fun getTags(context: Context): List<DyTagsEntity>
    suspend fun getAllCreators(context: Context): List<String>

    /**
     * Gives the target path whether or not the file exists; getDownloadSize and download both rely
     * on it being the same for an item.
     */
    fun getDownloadFile(context: Context, item: T): File
    suspend fun getDownloadSize(context: Context, item: T): String
    /**
     * A null result makes download return null without touching the network.
     */
    suspend fun getDownloadUrl(context: Context, item: T): String?
    suspend fun getDownloadUrlOnly(item: T): String
    /** Downloads the item's file from the server and stores the item; null when it failed. */
    suspend fun download(context: Context, item: T): File?
    fun onDownloaded(context: Context, item: T)
    fun updateDownloaded(item: T)
    suspend fun loadDownloads(context: Context): List<T>
    suspend fun loadWishlistItems(context: Context): List<T>
    suspend fun loadLikedItems(context: Context): List<T>

    /**
     * A no-op in DyRepository.
     */
    fun loadPlayThemes(context: Context)
}
