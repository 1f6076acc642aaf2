/*
 * Room data access for the dy_wallpapers table, built like the theme DAO: lookups by uuid,
 * serverId, local id or pWallpaper, lists split by isEnable, creator and name searches, and LIMIT
 * and OFFSET page queries. Writes go through upsert, which in one transaction finds a row by
 * serverId and then either inserts it with fresh local timestamps or updates it under the stored
 * primary key. The ranking and tag queries alias classification as tags, so wallpapers fill the
 * same DyTagData and DyRankData shapes as themes.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryData
import com.welrovan.smart.android.dytheme.db.entity.DyColorData
import com.welrovan.smart.android.dytheme.db.entity.DyRankData
import com.welrovan.smart.android.dytheme.db.entity.DyTagData
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperPageIndex
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperSearchPageIndex

@Dao
interface DyWallpapersDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWallpaper(entity: DyWallpaperEntity): Long

    @Update
    suspend fun updateWallpaper(entity: DyWallpaperEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateWallpapers(entities: List<DyWallpaperEntity>)

    /**
     * Same query as getWallpaper, but declared with a non-null return type.
     */
    @Query("SELECT * FROM dy_wallpapers WHERE uuid = :uuid")
    suspend fun getWallpaperByUUID(uuid: String): DyWallpaperEntity

    @Query("SELECT * FROM dy_wallpapers WHERE uuid = :uuid")
    suspend fun getWallpaper(uuid: String): DyWallpaperEntity?

    @Query("SELECT * FROM dy_wallpapers WHERE serverId = :id")
    suspend fun getWallpaperByID(id: Int): DyWallpaperEntity?

    @Transaction
    suspend fun upsert(entity: DyWallpaperEntity): Int {
        // 1. Identification by Server ID
        val existing = getWallpaperByID(entity.serverId)

        // 2. Set update timestamp
        val now = System.currentTimeMillis()

        // Like the theme upsert, the row is found by its serverId, and local timestamps are set
        // here instead of taken from the server.
        return if (existing == null) {
            // INSERT: It's a brand new wallpaper
            entity.localCreatedAt = now
            entity.localUpdatedAt = now

            val newId = insertWallpaper(entity)

            // Return the new row ID, or -1 if there is none
            newId?.toInt() ?: -1
        } else {
            // UPDATE: Wallpaper exists, keep its local ID and creation time

            // Keep local tracking fields
            if (existing.synced  == 1) {
                entity.synced = 1
            }

            entity.localCreatedAt = existing.localCreatedAt
            entity.localUpdatedAt = now

            // Apply server updates (views, downloads, tags, etc.)
            val localData = entity.copy(
                id = existing.id // Ensure the PK is the same for the update
            )

            // Unlike the theme upsert, there is no download floor and no fallback for empty lists.
            // Apart from id, localCreatedAt, localUpdatedAt and a stored synced of 1, every
            // incoming field replaces the stored one.
            updateWallpaper(localData)

            // Return the local ID
            existing.id
        }
    }

    /**
     * Reads creation time, while the theme DAO's latest-time query reads localUpdatedAt.
     */
    @Query("SELECT MAX(localCreatedAt) FROM dy_wallpapers")
    suspend fun getLatestWallpaperTime(): Long

    /**
     * Filters on localCreatedAt, so rows that were only updated after time are not returned.
     */
    @Query("SELECT * FROM dy_wallpapers WHERE localCreatedAt >= :time")
    suspend fun getAllWallpapersFrom(time: Long): List<DyWallpaperEntity>

    @Query("SELECT * FROM dy_wallpapers WHERE name LIKE '%' || :query || '%' LIMIT 50")
    suspend fun searchWallpapers(query: String): List<DyWallpaperEntity>

    @Query("select id AS _id, colors, classification AS tags, categories from dy_wallpapers where id = :id")
    suspend fun getWallpaperRankData(id: Int): DyRankData

    /**
     * Uses the same downloads*3 + likes*5 score as the theme ranking; 4 downloads and 0 likes
     * score 12 and come after 0 downloads and 3 likes, which score 15.
     */
    @Query("select id AS _id, colors, classification AS tags, categories from dy_wallpapers ORDER BY (downloads * 3) + (likes * 5) DESC LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageForRanking(limit: Int, offset: Int): List<DyRankData>

    @Query("SELECT id FROM dy_wallpapers")
    suspend fun getWallpaperIndexes(): List<Int>

    @Query("SELECT distinct creatorHandle AS creator FROM dy_wallpapers")
    suspend fun getCreators(): List<String>

    /**
     * Capped at the first 100 matching rows, with no parameter for later pages.
     */
    @Query("select * from dy_wallpapers where isEnable = 0 and creatorHandle = :creator LIMIT 100 OFFSET 0")
    suspend fun getAllWallpapersByCreator(creator: String): List<DyWallpaperEntity>

    @Query("SELECT * FROM dy_wallpapers where isEnable = 0")
    suspend fun getAllWallpapers(): List<DyWallpaperEntity>

    /**
     * Filters on pWallpaper, whereas getWallpapersByIds further down filters on serverId.
     */
    @Query("SELECT * FROM dy_wallpapers where pWallpaper in (:ids)")
    suspend fun getAllWallpapersByIds(ids: List<Int>): List<DyWallpaperEntity>

    /**
     * These page queries return the local id as _id, like getWallpaperIndexes.
     */
    @Query("select id AS _id, colors from dy_wallpapers ORDER BY localUpdatedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageColor(limit: Int, offset: Int): List<DyColorData>

    @Query("select id AS _id, categories from dy_wallpapers ORDER BY localUpdatedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageCategory(limit: Int, offset: Int): List<DyCategoryData>

    @Query("select id AS _id, classification AS tags from dy_wallpapers ORDER BY localUpdatedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageTag(limit: Int, offset: Int): List<DyTagData>

    /**
     * Overloaded by parameter type. The Int form looks up by pWallpaper and returns the local id,
     * while the String form below looks up by uuid and returns the whole row.
     */
    @Query("select id from dy_wallpapers where pWallpaper = :id")
    suspend fun getWallpaperId(id: Int): Int

    @Query("select * from dy_wallpapers where uuid = :id")
    suspend fun getWallpaperId(id: String): DyWallpaperEntity

    @Query("SELECT * FROM dy_wallpapers where pWallpaper = :id")
    suspend fun getWallpaperLocalId(id: Int): DyWallpaperEntity?

    @Query("select id AS _id, uuid from dy_wallpapers where isEnable = 0 LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageIndex(limit: Int, offset: Int):List<DyWallpaperPageIndex>

    /**
     * Uses the same LIKE pattern as searchWallpapers, but returns only uuid and name.
     */
    @Query("select uuid, name from dy_wallpapers where name LIKE '%' || :query || '%' LIMIT 50")
    suspend fun searchWallpapersIndex(query: String): List<DyWallpaperSearchPageIndex>

    @Query("select id from dy_wallpapers ORDER BY localUpdatedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageIds(limit: Int, offset: Int): List<Int>

    /**
     * Counts only isEnable 0 rows, matching what getAllWallpapers lists.
     */
    @Query("SELECT COUNT(*) FROM dy_wallpapers where isEnable = 0")
    suspend fun getWallpaperCount(): Int

    @Query("SELECT * FROM dy_wallpapers WHERE serverId IN (:ids)")
    suspend fun getWallpapersByIds(ids: List<Int>): List<DyWallpaperEntity>

    /**
     * Uses the same score order as getWallpapersPageForRanking, but names serverId as id instead
     * of using the local id.
     */
    @Query("select serverId AS id,downloads,path, signature from dy_wallpapers ORDER BY (downloads * 3) + (likes * 5) DESC LIMIT :limit OFFSET :offset")
    suspend fun getWallpaperIdsPageForRanking(limit: Int, offset: Int):List<Int>

}
