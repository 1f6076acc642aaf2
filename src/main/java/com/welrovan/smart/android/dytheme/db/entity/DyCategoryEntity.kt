package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.Entity
import com.welrovan.smart.android.dytheme.db.TagType

/** A category of the theme or wallpaper master; itemCount -1 marks a disabled one. */
@Entity(tableName = "dyCategories", primaryKeys = ["categoryId", "tagType"])
data class DyCategoryEntity(
    val categoryId: Int,
    val name: String,
    val time: Long,
    val createdAt: Long,
    val imagePath: String,
    val tagType: TagType,
    val itemCount: Int
) {
    /**
     * The master id used in the server's listings, and the item count, which is -1 for a disabled
     * category.
     */
    val remoteId get() = categoryId
    val count get() = itemCount
}
