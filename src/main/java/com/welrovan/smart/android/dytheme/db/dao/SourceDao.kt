package com.welrovan.smart.android.dytheme.db.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity

/** The Play Store theme sources (table sources), one row a list URL. */
class SourceDao(private val db: RoomDatabase) {

    /**
     * Null when no row has this URL; when several do, the first one returned is used.
     */
    suspend fun getSourceByUrl(url: String): SourceEntity? =
        db.read("SELECT * FROM sources WHERE url = ?", url) { if (it.moveToFirst()) row(it) else null }

    suspend fun updateSource(source: SourceEntity) {
        db.write(
            "UPDATE sources SET url = ?, lastUpdateTime = ?, deleted = ?, count = ? WHERE id = ?",
            source.url, source.lastUpdateTime, source.deleted, source.count, source.id
        )
    }

    /** Stores the source under its URL, keeping the row id a stored one has. */
    suspend fun insertOrUpdate(source: SourceEntity) {
        // The lookup and the write are two separate calls, each run on its own.
        val stored = getSourceByUrl(source.url)
        if (stored == null) {
            db.write(
                "INSERT INTO sources (url, lastUpdateTime, deleted, count) VALUES (?,?,?,?)",
                source.url, source.lastUpdateTime, source.deleted, source.count
            )
        } else {
            // The id of the incoming source is replaced by the stored one, so a source parsed with
            // id 0 updates the existing row instead of adding a second row for the same URL.
            updateSource(source.copy(id = stored.id))
        }
    }

    /**
     * deleted is stored as an integer; any non-zero value reads as true.
     */
    private fun row(c: Cursor) = SourceEntity(
        c.int("id"), c.str("url"), c.long("lastUpdateTime"), c.int("deleted") != 0, c.int("count")
    )
}
