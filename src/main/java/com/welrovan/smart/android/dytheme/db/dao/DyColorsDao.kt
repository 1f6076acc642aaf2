/*
 * Reads and writes the colours master, keyed by colorId and tagType, through the plain SQL
 * helpers. The newest master time of a type is a separate query. Plain listings drop disabled
 * colours, while the top list also drops unused ones and sorts by use.
 */
package com.welrovan.smart.android.dytheme.db.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity

/** The colours master (table dyColors), one set for themes and one for wallpapers. */
class DyColorsDao(private val db: RoomDatabase) {

    /** The newest master time, null while nothing of that type is stored. */
    suspend fun getLatestTimeColors(type: TagType): Long? =
        db.read("SELECT MAX(time) FROM dyColors WHERE tagType = ?", type.name) {
            // MAX over no rows still returns one row holding NULL, so the isNull check is what
            // turns "nothing stored" into null rather than 0.
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }

    /**
     * Replaces any colour stored under the same colorId and type. The column list and the bound
     * values must stay in the same order.
     */
    suspend fun upsert(entity: DyColorsEntity) {
        db.write(
            "INSERT OR REPLACE INTO dyColors (colorId, name, hexCode, time, createdAt, itemCount, tagType) VALUES (?,?,?,?,?,?,?)",
            entity.colorId, entity.name, entity.hexCode, entity.time, entity.createdAt, entity.itemCount, entity.tagType.name
        )
    }

    /**
     * itemCount >= 0 keeps colours with no items but drops disabled ones (-1); the top list
     * further down needs itemCount > 0 and keeps at most 10.
     */
    suspend fun getColors(type: TagType): List<DyColorsEntity> =
        db.read("SELECT * FROM dyColors WHERE tagType = ? AND itemCount >= 0 ORDER BY name", type.name) { it.rows(::row) }

    /** The most used colours. */
    suspend fun getTopColors(type: TagType): List<DyColorsEntity> =
        db.read("SELECT * FROM dyColors WHERE tagType = ? AND itemCount > 0 ORDER BY itemCount DESC LIMIT 10", type.name) { it.rows(::row) }

    /**
     * The ids are bound after the type, one "?" each: [2, 5, 9] gives "IN (?,?,?)". Ids with no
     * row are left out, and the database decides the order.
     */
    suspend fun getColorsList(ids: List<Int>, type: TagType): List<DyColorsEntity> =
        db.read("SELECT * FROM dyColors WHERE tagType = ? AND colorId IN (${placeholders(ids.size)})", type.name, *ids.toTypedArray()) { it.rows(::row) }

    /**
     * The columns are read by name, so the SELECT * column order does not matter; a tagType text
     * that is no enum name throws.
     */
    private fun row(c: Cursor) = DyColorsEntity(
        c.int("colorId"), c.str("name"), c.str("hexCode"), c.long("time"), c.long("createdAt"),
        c.int("itemCount"), TagType.valueOf(c.str("tagType"))
    )
}
