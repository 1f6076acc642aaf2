package com.welrovan.smart.android.news.model

/**
 * A story of the news service, ready to show: newsTime is already the friendly time ("5 min").
 */
data class News(
    val id: String,
    val heading: String,
    val subHeadline: String,
    val newsTime: String,
    val sourceName: String,
    val categoryName: String,
    val logoUrl: String,
    val imageUrl: String,
    val title: String,
    val url: String
)
