package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

/** A theme list of the Play Store sources (table sources), with the time it last changed. */
@Entity(tableName = "sources")
data class SourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val url: String,
    val lastUpdateTime: Long,
    var deleted: Boolean,
    var count: Int
) {
    companion object {
        /**
         * Id 0 lets Room assign the row id on insert. url is required (getString throws
         * JSONException without it); the other fields default to 0 or false.
         */
        fun fromJson(json: JSONObject) = SourceEntity(
            id = 0,
            url = json.getString("url"),
            lastUpdateTime = json.optLong("lastUpdateTime"),
            deleted = json.optBoolean("deleted"),
            count = json.optInt("count")
        )
    }
}
