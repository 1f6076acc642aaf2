/*
 * Reads and writes the tags master, keyed by tagId and tagType, through the plain SQL helpers.
 * getTags and getTopTags hand back the mutable list the row helper builds, so callers may change
 * it in place.
 */
package com.welrovan.smart.android.dytheme.db.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity

/** The tags master (table dyTags), one set for themes and one for wallpapers. */
class DyTagsDao(private val db: RoomDatabase) {

    /**
     * INSERT OR REPLACE on (tagId, tagType) swaps a stored tag of that type for the new one whole.
     */
    suspend fun upsert(entity: DyTagsEntity) {
        db.write(
            "INSERT OR REPLACE INTO dyTags (tagId, name, time, createdAt, itemCount, tagType) VALUES (?,?,?,?,?,?)",
            entity.tagId, entity.name, entity.time, entity.createdAt, entity.itemCount, entity.tagType.name
        )
    }

    /**
     * itemCount >= 0 keeps empty tags and drops disabled ones (-1), sorted by name.
     */
    suspend fun getTags(type: TagType): MutableList<DyTagsEntity> =
        db.read("SELECT * FROM dyTags WHERE tagType = ? AND itemCount >= 0 ORDER BY name", type.name) { it.rows(::row) }

    /** The most used tags. */
    suspend fun getTopTags(type: TagType): MutableList<DyTagsEntity> =
        db.read("SELECT * FROM dyTags WHERE tagType = ? AND itemCount > 0 ORDER BY itemCount DESC LIMIT 10", type.name) { it.rows(::row) }

    /**
     * One "?" per id after the type: ids [4, 8] bind ("Theme", 4, 8). Missing ids are just absent
     * from the result.
     */
    suspend fun getTagsList(ids: List<Int>, type: TagType): List<DyTagsEntity> =
        db.read("SELECT * FROM dyTags WHERE tagType = ? AND tagId IN (${placeholders(ids.size)})", type.name, *ids.toTypedArray()) { it.rows(::row) }

    /**
     * The columns are read by name; an unknown tagType text makes valueOf throw.
     */
    private fun row(c: Cursor) = DyTagsEntity(
        c.int("tagId"), c.str("name"), c.long("time"), c.long("createdAt"), c.int("itemCount"),
        TagType.valueOf(c.str("tagType"))
    )
}
