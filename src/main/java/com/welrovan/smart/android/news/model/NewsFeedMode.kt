package com.welrovan.smart.android.news.model

/**
 * Which sources fill the list: the news service, the content SDK, both (ratio SDK items for each
 * ten stories) or none; languages are those the list offers to pick from.
 */
sealed class NewsFeedMode(val ratio: Int, val languages: List<FeedLanguage>) {
    /**
     * No sources at all, so there is no ratio and no language to pick.
     */
    object None : NewsFeedMode(0, emptyList())
    class Both(ratio: Int, languages: List<FeedLanguage>) : NewsFeedMode(ratio, languages)
    /**
     * The single-source modes carry ratio 0; only Both mixes by ratio.
     */
    class CMMOnly(languages: List<FeedLanguage>) : NewsFeedMode(0, languages)
    class TaboolaOnly(languages: List<FeedLanguage>) : NewsFeedMode(0, languages)
}
