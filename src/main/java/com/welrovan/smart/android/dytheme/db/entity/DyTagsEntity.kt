package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.Entity
import com.welrovan.smart.android.dytheme.db.TagType

/** A tag of the theme or wallpaper master; itemCount -1 marks a disabled one. */
@Entity(tableName = "dyTags", primaryKeys = ["tagId", "tagType"])
data class DyTagsEntity(
    val tagId: Int,
    val name: String,
    val time: Long,
    val createdAt: Long,
    val itemCount: Int,
    val tagType: TagType
) {
    /**
     * The master id used in the server's listings; it is unique only together with tagType.
     */
    val remoteId get() = tagId
}
