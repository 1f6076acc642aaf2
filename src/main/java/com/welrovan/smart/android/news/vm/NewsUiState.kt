package com.welrovan.smart.android.news.vm

import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.tbl.model.NewsTbl

/** What the news list shows: the stories, the content-SDK items, whether a load runs, and its error. */
data class NewsUiState(
    val newsList: List<News> = emptyList(),
    val tblList: List<NewsTbl> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String? = null
)
