package com.welrovan.smart.android.news.model

/**
 * The news part of the app's remote configuration: whether the feed is on, how many content-SDK
 * items go with ten news stories, and the countries each source serves with their languages.
 */
data class FeedData(
    val enable: Boolean?,
    val tblRatio: Int?,
    val cmFeeds: List<FeedCountry>?,
    val tblFeeds: List<FeedCountry>?
)

/** One country of a source ("ALL" for every country) and the languages it has there. */
data class FeedCountry(val country: String, val languages: List<FeedLanguage>?)
