package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * A wallpaper of the catalogue (table dyWallpapers). id is the local row id, serverId the theme
 * server's id; filePath is the picture's path on the server.
 */
@Entity(tableName = "dyWallpapers")
data class DyWallpaperEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Int,
    val serverId: Int,
    val uuid: String,
    val name: String,
    val creator: String,
    val thumb: String,
    val filePath: String,
    var views: Int,
    var downloads: Int,
    var likes: Int,
    val colors: List<Int>,
    val categories: List<Int>,
    val tags: List<Int>,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    var synced: Int,
    @ColumnInfo(name = "local_created_at") var localCreatedAt: Long,
    @ColumnInfo(name = "local_updated_at") var localUpdatedAt: Long
) {
    /**
     * These are not stored: per-device state and resolved master rows set after a read, so every
     * freshly read row starts with false and empty lists.
     */
    @Ignore var isDownloaded: Boolean = false
    @Ignore var isLiked: Boolean = false
    @Ignore var viewed: Boolean = false
    @Ignore var categoriesList: List<DyCategoryEntity> = emptyList()
    @Ignore var colorsList: List<DyColorsEntity> = emptyList()
    @Ignore var tagsList: List<DyTagsEntity> = emptyList()
}
