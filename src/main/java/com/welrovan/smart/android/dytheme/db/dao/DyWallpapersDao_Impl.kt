/*
 * Implements the wallpaper DAO by hand over the plain SQL read and write helpers. Writes share one
 * column order, built by values(), and store the three id lists as text through DyConverters.
 * Reads go through one, all, ids and page, which put a fixed WHERE fragment or column into the SQL
 * and bind every value as an argument. Listings and ranking pages share the order "updated_at
 * DESC, downloads ASC", so pages taken with the same limit and offset line up across the page
 * methods. Some lookups use the local _id and others the serverId or uuid.
 */
package com.welrovan.smart.android.dytheme.db.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.room.withTransaction
import com.welrovan.smart.android.dytheme.db.DyConverters
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryData
import com.welrovan.smart.android.dytheme.db.entity.DyColorData
import com.welrovan.smart.android.dytheme.db.entity.DyRankData
import com.welrovan.smart.android.dytheme.db.entity.DyTagData
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperPageIndex
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperSearchPageIndex

/**
 * DyWallpapersDao on table dyWallpapers, in the shape of DyThemesDao_Impl: listings give the local
 * id (_id), getWallpaperByID and the serverId lookups take the server's id, and the latest time is
 * the newest updated_at of the synced rows.
 */
class DyWallpapersDao_Impl(private val db: RoomDatabase) : DyWallpapersDao {
    /**
     * The one converter turns the int lists into the stored text form for writes and back again in
     * entity, rank and the page mappers.
     */
    private val converters = DyConverters()

    /**
     * This order has to match the column list after _id in insert and the SET list in
     * updateWallpaper.
     */
    private fun values(e: DyWallpaperEntity) = arrayOf<Any?>(
        e.serverId, e.uuid, e.name, e.creator, e.thumb, e.filePath, e.views, e.downloads, e.likes,
        converters.saveIntList(e.colors), converters.saveIntList(e.categories), converters.saveIntList(e.tags),
        e.updatedAt, e.synced, e.localCreatedAt, e.localUpdatedAt
    )

    /**
     * nullif(?, 0) turns an id of 0 into NULL, so SQLite picks a new _id for an unsaved entity,
     * while a non-zero id is kept. The conflict word decides what a clash on _id or another unique
     * constraint does, and the result is the row id.
     */
    private suspend fun insert(conflict: String, entity: DyWallpaperEntity): Long = db.write(
        "INSERT OR $conflict INTO dyWallpapers (_id, serverId, uuid, name, creator, thumb, filePath, views, downloads, likes, colors, categories, tags, updated_at, synced, local_created_at, local_updated_at) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
        entity.id, *values(entity)
    )

    /**
     * IGNORE leaves an existing row untouched; the insert then changes nothing and the result is
     * -1.
     */
    override suspend fun insertWallpaper(entity: DyWallpaperEntity): Long = insert("IGNORE", entity)

    /**
     * The row is matched on _id, which is bound last for the WHERE. OR REPLACE makes SQLite delete
     * another row whose unique value would clash instead of failing. The count of rows changed is
     * dropped.
     */
    override suspend fun updateWallpaper(entity: DyWallpaperEntity) {
        db.write(
            "UPDATE OR REPLACE dyWallpapers SET serverId = ?, uuid = ?, name = ?, creator = ?, thumb = ?, filePath = ?, views = ?, downloads = ?, likes = ?, colors = ?, categories = ?, tags = ?, updated_at = ?, synced = ?, local_created_at = ?, local_updated_at = ? WHERE _id = ?",
            *values(entity), entity.id
        )
    }

    /**
     * One transaction makes the batch all or nothing and commits once. REPLACE deletes a clashing
     * row and inserts the new one.
     */
    override suspend fun insertOrUpdateWallpapers(entities: List<DyWallpaperEntity>) {
        db.withTransaction { entities.forEach { insert("REPLACE", it) } }
    }

    /**
     * Runs the interface's default upsert inside a transaction, so all its reads and writes commit
     * or roll back together.
     */
    override suspend fun upsert(entity: DyWallpaperEntity): Int = db.withTransaction { super.upsert(entity) }

    /**
     * With no match the null from one() goes on to the caller despite the non-null type;
     * getWallpaper makes the same lookup typed as nullable.
     */
    override suspend fun getWallpaperByUUID(uuid: String): DyWallpaperEntity = nullable(one("uuid = ?", uuid))

    override suspend fun getWallpaper(uuid: String): DyWallpaperEntity? = one("uuid = ?", uuid)

    override suspend fun getWallpaperByID(id: Int): DyWallpaperEntity? = one("serverId = ?", id)

    /**
     * Only rows with synced = 1 count, so local rows do not raise the time. COALESCE gives 0 when
     * none exist.
     */
    override suspend fun getLatestWallpaperTime(): Long =
        db.read("SELECT COALESCE(MAX(updated_at), 0) FROM dyWallpapers WHERE synced = 1") { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * Returns wallpapers updated at or before time, newest first; on equal times, fewer downloads
     * come first.
     */
    override suspend fun getAllWallpapersFrom(time: Long): List<DyWallpaperEntity> =
        all("updated_at <= ? ORDER BY updated_at DESC, downloads ASC", time)

    /**
     * Matches a case-insensitive substring: "Blue" finds "dark blue sky". The query is bound, but
     * any % or _ in it still acts as a LIKE wildcard.
     */
    override suspend fun searchWallpapers(query: String): List<DyWallpaperEntity> =
        all("LOWER(name) LIKE '%' || LOWER(?) || '%'", query)

    /**
     * Looks up by local _id. With no row the null goes on despite the non-null type. The column
     * order matches rank().
     */
    override suspend fun getWallpaperRankData(id: Int): DyRankData =
        nullable(db.read("SELECT _id, colors, tags, categories FROM dyWallpapers WHERE _id = ?", id) { if (it.moveToFirst()) rank(it) else null })

    /**
     * Takes the limit first and then the offset: limit 10, offset 20 gives rows 21 to 30 in
     * listing order.
     */
    override suspend fun getWallpapersPageForRanking(limit: Int, offset: Int): List<DyRankData> =
        db.read("SELECT _id, colors, tags, categories FROM dyWallpapers ORDER BY updated_at DESC, downloads ASC LIMIT ? OFFSET ?", limit, offset) { it.rows(::rank) }

    override suspend fun getWallpaperIndexes(): List<Int> = ids("SELECT _id FROM dyWallpapers ORDER BY _id ASC")

    override suspend fun getCreators(): List<String> =
        db.read("SELECT DISTINCT(creator) FROM dyWallpapers") { it.rows { c -> c.getString(0) } }

    override suspend fun getAllWallpapersByCreator(creator: String): List<DyWallpaperEntity> =
        all("creator = ? ORDER BY updated_at DESC", creator)

    override suspend fun getAllWallpapers(): List<DyWallpaperEntity> = all("1 ORDER BY updated_at DESC, downloads ASC")

    override suspend fun getAllWallpapersByIds(ids: List<Int>): List<DyWallpaperEntity> =
        all("_id IN (${placeholders(ids.size)}) ORDER BY updated_at DESC", *ids.toTypedArray())

    override suspend fun getWallpapersPageColor(limit: Int, offset: Int): List<DyColorData> =
        page("colors", limit, offset) { DyColorData(it.getInt(0), converters.restoreIntList(it.getString(1))) }

    override suspend fun getWallpapersPageCategory(limit: Int, offset: Int): List<DyCategoryData> =
        page("categories", limit, offset) { DyCategoryData(it.getInt(0), converters.restoreIntList(it.getString(1))) }

    override suspend fun getWallpapersPageTag(limit: Int, offset: Int): List<DyTagData> =
        page("tags", limit, offset) { DyTagData(it.getInt(0), converters.restoreIntList(it.getString(1))) }

    /**
     * Maps a serverId to the local _id, and gives 0 when no row has that serverId.
     */
    override suspend fun getWallpaperId(id: Int): Int =
        db.read("SELECT _id FROM dyWallpapers WHERE serverId = ?", id) { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Despite the Int overload's name, this one looks up by uuid and hands back the whole entity,
     * or null for no match.
     */
    override suspend fun getWallpaperId(id: String): DyWallpaperEntity = nullable(one("uuid = ?", id))

    override suspend fun getWallpaperLocalId(id: Int): DyWallpaperEntity? = one("serverId = ?", id)

    override suspend fun getWallpapersPageIndex(limit: Int, offset: Int): List<DyWallpaperPageIndex> =
        page("uuid", limit, offset) { DyWallpaperPageIndex(it.getInt(0), it.getString(1)) }

    /**
     * Uses the same match as searchWallpapers but reads only uuid and name.
     */
    override suspend fun searchWallpapersIndex(query: String): List<DyWallpaperSearchPageIndex> =
        db.read("SELECT uuid, name FROM dyWallpapers WHERE LOWER(name) LIKE '%' || LOWER(?) || '%'", query) {
            it.rows { c -> DyWallpaperSearchPageIndex(c.getString(0), c.getString(1)) }
        }

    override suspend fun getWallpapersPageIds(limit: Int, offset: Int): List<Int> =
        ids("SELECT _id FROM dyWallpapers ORDER BY updated_at DESC, downloads ASC LIMIT ? OFFSET ?", limit, offset)

    override suspend fun getWallpaperCount(): Int =
        db.read("SELECT count(_id) FROM dyWallpapers") { if (it.moveToFirst()) it.getInt(0) else 0 }

    override suspend fun getWallpapersByIds(ids: List<Int>): List<DyWallpaperEntity> =
        all("_id IN (${placeholders(ids.size)})", *ids.toTypedArray())

    /**
     * Score is downloads × 3 + likes × 5: 10 downloads and 2 likes (40) rank above 12 downloads
     * and no likes (36).
     */
    override suspend fun getWallpaperIdsPageForRanking(limit: Int, offset: Int): List<Int> =
        ids("SELECT _id FROM dyWallpapers ORDER BY (downloads * 3) + (likes * 5) DESC LIMIT ? OFFSET ?", limit, offset)

    /**
     * The where text is put straight into the SQL, so only fixed fragments from this class go
     * there, and values travel as args. Only the first row is used.
     */
    private suspend fun one(where: String, vararg args: Any?): DyWallpaperEntity? =
        db.read("SELECT * FROM dyWallpapers WHERE $where", *args) { if (it.moveToFirst()) entity(it) else null }

    private suspend fun all(where: String, vararg args: Any?): List<DyWallpaperEntity> =
        db.read("SELECT * FROM dyWallpapers WHERE $where", *args) { it.rows(::entity) }

    private suspend fun ids(sql: String, vararg args: Any?): List<Int> = db.read(sql, *args) { it.rows { c -> c.getInt(0) } }

    /**
     * The column name goes into the SQL text, and callers pass fixed names. Index 0 of each row is
     * _id and index 1 is that column.
     */
    private suspend fun <T> page(column: String, limit: Int, offset: Int, row: (Cursor) -> T): List<T> =
        db.read("SELECT _id, $column FROM dyWallpapers ORDER BY updated_at DESC, downloads ASC LIMIT ? OFFSET ?", limit, offset) { it.rows(row) }

    /**
     * Reads by index in the SELECT order (_id, colors, tags, categories), which DyRankData
     * receives in that same order.
     */
    private fun rank(c: Cursor) = DyRankData(
        c.getInt(0), converters.restoreIntList(c.getString(1)), converters.restoreIntList(c.getString(2)),
        converters.restoreIntList(c.getString(3))
    )

    /**
     * The columns are read by name so SELECT * order does not matter; the three lists are restored
     * from their stored text.
     */
    private fun entity(c: Cursor) = DyWallpaperEntity(
        c.int("_id"), c.int("serverId"), c.str("uuid"), c.str("name"), c.str("creator"), c.str("thumb"),
        c.str("filePath"), c.int("views"), c.int("downloads"), c.int("likes"),
        converters.restoreIntList(c.str("colors")), converters.restoreIntList(c.str("categories")),
        converters.restoreIntList(c.str("tags")), c.long("updated_at"), c.int("synced"),
        c.long("local_created_at"), c.long("local_updated_at")
    )
}
