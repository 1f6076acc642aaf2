package com.welrovan.smart.android.news.model

/** A reason the news service offers for reporting a story. */
data class ReasonModel(val id: Int, val name: String)
