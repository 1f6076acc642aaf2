package com.welrovan.smart.android.dytheme.db.dao

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import java.util.concurrent.Callable

// Plain SQL helpers for the hand-written DAOs: reads and writes run on Room's executors like the
// generated ones, writes in a transaction.

internal suspend fun <R> RoomDatabase.read(sql: String, vararg args: Any?, map: (Cursor) -> R): R =
    CoroutinesRoom.execute(this, false, null, Callable {
        // The cursor is closed as soon as map returns, so map must copy out everything it needs; a
        // cursor handed back from map would already be closed.
        query(SimpleSQLiteQuery(sql, arrayOf(*args))).use(map)
    })

/** Runs an INSERT (gives the row id) or an UPDATE/DELETE (gives the rows changed). */
internal suspend fun RoomDatabase.write(sql: String, vararg args: Any?): Long =
    CoroutinesRoom.execute(this, true, Callable {
        compileStatement(sql).use { statement ->
            SimpleSQLiteQuery.bind(statement, arrayOf(*args))
            // The kind of statement is told only by a leading "INSERT" in capitals; anything else,
            // lowercase or with leading spaces included, goes through executeUpdateDelete.
            if (sql.startsWith("INSERT")) statement.executeInsert() else statement.executeUpdateDelete().toLong()
        }
    })

/**
 * One "?" per value for an IN list, e.g. 3 gives "?,?,?" and 0 gives "".
 */
internal fun placeholders(count: Int) = List(count) { "?" }.joinToString(",")

internal fun <T> Cursor.rows(row: (Cursor) -> T): MutableList<T> {
    // Sized to the cursor's row count, but reading starts at the cursor's current position, so a
    // cursor already moved gives only the rows after it.
    val list = ArrayList<T>(count)
    while (moveToNext()) list.add(row(this))
    return list
}

/**
 * getColumnIndexOrThrow throws IllegalArgumentException when the result has no such column.
 */
internal fun Cursor.str(column: String): String = getString(getColumnIndexOrThrow(column))
internal fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))
internal fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

/** Hands a missing row on as Room's generated code does, also where the interface says non-null. */
@Suppress("UNCHECKED_CAST")
internal fun <T> nullable(value: Any?): T = value as T
