/*
 * Reads and writes the categories master through the plain SQL helpers. Rows are keyed by
 * categoryId together with tagType, so one server id can be stored once for themes and once for
 * wallpapers. Listings always filter by type and leave out rows with a negative itemCount.
 */
package com.welrovan.smart.android.dytheme.db.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity

/** The categories master (table dyCategories), one set for themes and one for wallpapers. */
class DyCategoriesDao(private val db: RoomDatabase) {

    /**
     * INSERT OR REPLACE on the key (categoryId, tagType) swaps a stored category of that type for
     * the new row whole. The type is stored as its enum name, for example "Wallpaper".
     */
    suspend fun upsert(entity: DyCategoryEntity) {
        db.write(
            "INSERT OR REPLACE INTO dyCategories (categoryId, name, time, createdAt, imagePath, tagType, itemCount) VALUES (?,?,?,?,?,?,?)",
            entity.categoryId, entity.name, entity.time, entity.createdAt, entity.imagePath, entity.tagType.name, entity.itemCount
        )
    }

    /**
     * itemCount >= 0 keeps categories with no items but drops disabled ones (-1). Rows come sorted
     * by name.
     */
    suspend fun getCategories(type: TagType): List<DyCategoryEntity> =
        db.read("SELECT * FROM dyCategories WHERE tagType = ? AND itemCount >= 0 ORDER BY name", type.name) { it.rows(::row) }

    /**
     * One placeholder is made per id and bound after the type: ids [3, 7] give "IN (?,?)" with the
     * args ("Theme", 3, 7). Ids not stored are simply missing from the result, whose order follows
     * the database, not the ids.
     */
    suspend fun getCategoriesList(ids: List<Int>, type: TagType): List<DyCategoryEntity> =
        db.read("SELECT * FROM dyCategories WHERE tagType = ? AND categoryId IN (${placeholders(ids.size)})", type.name, *ids.toTypedArray()) { it.rows(::row) }

    /**
     * tagType is read back with valueOf, so a stored text that is no enum name throws
     * IllegalArgumentException.
     */
    private fun row(c: Cursor) = DyCategoryEntity(
        c.int("categoryId"), c.str("name"), c.long("time"), c.long("createdAt"), c.str("imagePath"),
        TagType.valueOf(c.str("tagType")), c.int("itemCount")
    )
}
