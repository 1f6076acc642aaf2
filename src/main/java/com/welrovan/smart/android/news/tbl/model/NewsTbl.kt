package com.welrovan.smart.android.news.tbl.model

/**
 * A content-SDK recommendation in the news list; visible is the address told when it has been seen,
 * and marked says that this has been done.
 */
data class NewsTbl(
    val data: TblItem,
    val visible: String,
    val isSponsored: Boolean,
    val marked: Boolean = false
)

/**
 * TblRepository fills id and rawId with the same item id.
 */
data class TblItem(
    val id: String,
    val rawId: String,
    val name: String,
    val description: String,
    val branding: String?,
    val thumbnail: List<TblThumbnail>,
    val url: String
)

/**
 * One picture address of an item; an item may have none.
 */
data class TblThumbnail(val url: String)
