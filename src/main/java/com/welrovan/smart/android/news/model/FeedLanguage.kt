package com.welrovan.smart.android.news.model

/** A language a feed is offered in: its code ("en") and its name as shown. */
data class FeedLanguage(val code: String, val name: String)
