/*
 * Describes a theme row for Room and for Java serialization. The list fields need type converters
 * to be stored in single columns. The @Ignore fields are not columns: the flags stay false and the
 * master lists stay empty until code sets them. toJSon writes only some of the fields, with
 * serverId as "_id", updatedAt as "time" and filePath as "downloadUrl", together with tag names
 * the caller supplies.
 */
package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.welrovan.smart.android.dytheme.db.ThemeType
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * A theme of the catalogue (table dyThemes). id is the local row id (0 while not stored), serverId
 * the theme server's id. status 1 lists the theme, 0 hides it.
 */
@Entity(tableName = "dyThemes")
data class DyThemeEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Int,
    val serverId: Int,
    val uuid: String,
    val version: Int,
    val name: String,
    val packageName: String,
    val creator: String,
    val thumb: String,
    var downloads: Int,
    var views: Int,
    var likes: Int,
    val status: Int,
    val screens: List<String>,
    val tags: List<Int>,
    val categories: List<Int>,
    val colors: List<Int>,
    val locality: List<String>,
    @ColumnInfo(name = "isPro") val proFlag: Int,
    val icon: String,
    val promo: String,
    val filePath: String,
    val rating: Float,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    val isTop: Int,
    val sourceId: Int,
    val minSdk: Int,
    val ratio: Float,
    var synced: Int,
    @ColumnInfo(name = "local_created_at") var localCreatedAt: Long,
    @ColumnInfo(name = "local_updated_at") var localUpdatedAt: Long,
    val themeType: ThemeType
) : Serializable {
    /**
     * The three flags are not stored, but since they are not transient they travel with a
     * serialized theme.
     */
    @Ignore var liked: Boolean = false
    @Ignore var viewed: Boolean = false
    @Ignore var downloaded: Boolean = false
    @Ignore @Transient var categoriesList: List<DyCategoryEntity> = emptyList()
    @Ignore @Transient var colorsList: List<DyColorsEntity> = emptyList()
    @Ignore @Transient var tagsList: List<DyTagsEntity> = emptyList()

    /** 1 for a pro (promoted) theme. */
    fun isPro(): Int = proFlag

    /** The theme as a source lists it, with its tag names. */
    fun toJSon(tags: List<String>): JSONObject = JSONObject()
        .put("_id", serverId)
        .put("uuid", uuid)
        .put("version", version)
        .put("name", name)
        .put("packageName", packageName)
        .put("creator", creator)
        .put("thumb", thumb)
        .put("icon", icon)
        .put("promo", promo)
        .put("screens", JSONArray(screens))
        .put("downloads", downloads)
        .put("likes", likes)
        .put("isPro", proFlag)
        .put("rating", rating.toDouble())
        .put("minSdk", minSdk)
        .put("time", updatedAt)
        .put("downloadUrl", filePath)
        .put("tags", JSONArray(tags))
}
