/*
 * Room data access for the dy_themes table: generated queries look themes up by packageName,
 * serverId, uuid or local id, count and list rows split by the isEnable flag, and page through
 * rows with LIMIT and OFFSET. Two hand-written write paths sit on top of the generated insert and
 * update. insertOrUpdate matches an incoming theme by packageName, while upsert matches by
 * serverId and merges the stored row into the incoming one. Both run as one Room transaction, so
 * the lookup and the write happen together. The timestamps that upsert sets drive the
 * localCreatedAt and localUpdatedAt orderings of the page queries.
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
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemePageIndex
import com.welrovan.smart.android.dytheme.db.entity.DyThemeSearchPageIndex

@Dao
interface DyThemesDao {

    /**
     * Only rows with isEnable 0 match, so a theme that disableBySource set to 1 is not found here
     * even when its packageName matches.
     */
    @Query("SELECT * FROM dy_themes WHERE isEnable = 0 and packageName = :pName")
    suspend fun getTheme(pName: String): DyThemeEntity?
    @Query("SELECT * FROM dy_themes WHERE serverId = :id")
    suspend fun getThemeByID(id: Int): DyThemeEntity?

    @Query("SELECT id FROM dy_themes WHERE serverId = :id")
    suspend fun getThemeIdByServerId(id: Int): Int
    @Query("SELECT * FROM dy_themes WHERE uuid = :uuid")
    suspend fun getThemeByUUID(uuid: String): DyThemeEntity?
    @Query("SELECT * FROM dy_themes WHERE id IN (:ids)")
    suspend fun getThemesByIds(ids: List<Int>): List<DyThemeEntity>

    @Query("SELECT * FROM dy_themes WHERE serverId IN (:ids)")
    suspend fun getAllThemesByIds(ids: List<Int>): List<DyThemeEntity>

    @Query("SELECT count(*) FROM dy_themes where isEnable = 0")
    suspend fun getThemeCount(): Int

    @Query("SELECT * FROM dy_themes where isEnable = 0")
    suspend fun getAllThemes(): List<DyThemeEntity>

    @Query("SELECT * FROM dy_themes where isEnable = 1 LIMIT :limit OFFSET :offset")
    suspend fun getAllPlayThemes(limit: Int, offset: Int): List<DyThemeEntity>

    @Query("SELECT * FROM dy_themes where isEnable = 1 and source = :sourceId")
    suspend fun getAllPlayThemesBySource(sourceId: Int): List<DyThemeEntity>

    @Query("SELECT serverId FROM dy_themes")
    suspend fun getThemeIndexes(): List<Int>

    @Query("SELECT serverId FROM dy_themes order by localCreatedAt desc LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageIds(limit: Int, offset: Int): List<Int>

    /**
     * There is no DISTINCT, so a handle comes back once per theme row, unlike the wallpaper DAO's
     * getCreators.
     */
    @Query("SELECT authorHandle FROM dy_themes")
    suspend fun getCreators(): List<String>

    @Query("SELECT serverId FROM dy_themes where isEnable = 0 and authorHandle = :creator")
    suspend fun getAllThemeIdsByCreator(creator: String): List<Int>

    @Query("SELECT serverId FROM dy_themes where localUpdatedAt >= :time")
    suspend fun getAllThemeIdsFrom(time: Long): List<Int>

    @Query("SELECT * FROM dy_themes ORDER BY localUpdatedAt DESC LIMIT 10")
    suspend fun getLatestThemes(): List<DyThemeEntity>

    @Query("SELECT * FROM dy_themes ORDER BY RANDOM() LIMIT 10")
    suspend fun getRandomThemes(): List<DyThemeEntity>

    @Query("SELECT localCreatedAt FROM dy_themes ORDER BY localCreatedAt DESC LIMIT 1")
    suspend fun getLastThemeTime(): Long

    @Query("SELECT localUpdatedAt FROM dy_themes ORDER BY localUpdatedAt DESC LIMIT 1")
    suspend fun getLatestThemeTime(): Long?

    @Query("SELECT id FROM dy_themes where packageName = :pName")
    suspend fun getThemeIdByPackage(pName: String): Int?

    @Transaction
    suspend fun insertOrUpdate(theme: DyThemeEntity) : DyThemeEntity {
        // Matches by packageName rather than serverId, then either updates the found row under its
        // id or inserts a new row.
        val packageName = theme.packageName
        val existing = getThemeIdByPackage(packageName)
        return if (existing != null) {
            // The found id is copied in because Room's @Update targets the row by primary key.
            val data = theme.copy(id = existing)
            update(data)
            data
        } else {
            val id = insert(theme)
            // A positive rowid from insert becomes the returned copy's id; otherwise the theme
            // comes back with the id it was passed in with.
            if (id > 0) {
                 theme.copy(id = id.toInt())
            } else theme
        }
    }

    /**
     * Returns the count of changed rows; those rows then drop out of getAllThemes and
     * getThemeCount and show up in the isEnable 1 queries.
     */
    @Query("UPDATE dy_themes SET isEnable = 1 WHERE source = :sourceId")
    suspend fun disableBySource(sourceId: Int): Int

    @Query("DELETE FROM dy_themes WHERE source = :sourceId")
    suspend fun deleteOfSource(sourceId: Int): Int

    /**
     * Aliasing id as _id lets Room match the column to the result class's _id field; the page
     * queries below use the same pattern.
     */
    @Query("select id AS _id, colors from dy_themes ORDER BY localUpdatedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageColor(limit: Int, offset: Int): List<DyColorData>

    @Query("select id AS _id, categories from dy_themes ORDER BY localUpdatedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageCategory(limit: Int, offset: Int): List<DyCategoryData>

    @Query("select id AS _id, tags from dy_themes ORDER BY localUpdatedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageTag(limit: Int, offset: Int): List<DyTagData>

    @Query("select id AS _id, packageName from dy_themes ORDER BY localUpdatedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageIndex(limit: Int, offset: Int):List<DyThemePageIndex>

    @Query("select id AS _id, packageName from dy_themes where isEnable = 1 ORDER BY localUpdatedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getAllPlayThemesPaged(limit: Int, offset: Int): List<DyThemePageIndex>

    /**
     * The query is wrapped in % on both sides, so it matches anywhere in name; SQLite LIKE ignores
     * ASCII case, and a % or _ in the query acts as a wildcard.
     */
    @Query("select packageName, name from dy_themes where name LIKE '%' || :query || '%' LIMIT 50")
    suspend fun searchThemesIndex(query: String): List<DyThemeSearchPageIndex>

    /**
     * The score is downloads*3 + likes*5, so 10 downloads and 2 likes score 40, the same as 5
     * downloads and 5 likes.
     */
    @Query("select id AS _id, colors, tags, categories from dy_themes ORDER BY (downloads * 3) + (likes * 5) DESC LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageForRanking(limit: Int, offset: Int): List<DyRankData>

    @Update
    suspend fun update(theme: DyThemeEntity): Int


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(theme: DyThemeEntity): Long

    @Update
    suspend fun updateTheme(entity: DyThemeEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTheme(entity: DyThemeEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertThemes(entities: List<DyThemeEntity>)

    /**
     * Finds the row by serverId and returns the local row id paired with the download count that
     * was written. The passed entity's fields are changed in place, so the caller's object carries
     * the new timestamps and merged values afterwards.
     */
    @Transaction
    suspend fun upsert(entity: DyThemeEntity):  Pair<Int, Int> {
        val existing = getThemeByID(entity.serverId)
        val now = System.currentTimeMillis()

        return if (existing == null) {
            entity.localCreatedAt = now
            entity.localUpdatedAt = now
            val id = insertTheme(entity)
            Pair(id?.toInt() ?: -1, entity.downloads)
        } else {

            // Keep the stored sync state and the higher download count
            if (existing.synced == 1) {
                entity.synced = 1
            }

            // Creation time stays at the first insert's value, so updates do not move a row in
            // getThemesPageIds.
            entity.localCreatedAt = existing.localCreatedAt
            entity.localUpdatedAt = now

            // For example, with 120 stored and 80 incoming, 120 is written and returned; an
            // incoming 150 is kept as is.
            if(entity.downloads< existing.downloads){
                entity.downloads = existing.downloads
            }

            // Empty incoming tags, colors, categories or screens keep the stored ones.
            val localData = entity.copy(
                id = existing.id, // Ensure the PK is the same for the update
                tags = entity.tags.ifEmpty { existing.tags },
                colors = entity.colors.ifEmpty { existing.colors },
                categories = entity.categories.ifEmpty { existing.categories },
                screens = entity.screens.ifEmpty { existing.screens }
            )

            // Update all DY data
            updateTheme(localData)
            Pair(existing.id, entity.downloads)
        }
    }


}
