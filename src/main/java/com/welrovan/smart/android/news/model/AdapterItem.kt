/*
 * Models the rows of a news list as a closed set of item kinds, each mapped to a Long id that the
 * list adapter can use as a stable id.
 */
package com.welrovan.smart.android.news.model

import com.google.android.gms.ads.nativead.NativeAd
import com.welrovan.smart.android.news.tbl.model.NewsTbl

sealed class AdapterItem {
    data object HeaderItem : AdapterItem()
    data object EmptyItem : AdapterItem()
    data class NewsItem(val news: News) : AdapterItem()
    data class AdItem(val ad : NativeAd?) : AdapterItem()
    data class TblItem(val data: NewsTbl) : AdapterItem()


    data object LoadingItem : AdapterItem()

    /**
     * Singleton rows take fixed ids at or near Long.MAX_VALUE, while news and tbl rows hash a
     * prefixed id string, so the same item id always yields the same stable id.
     */
    val stableId: Long
        get() = when (this) {
            is HeaderItem -> 1L
            is NewsItem -> "news_${news.id}".hashCode().toLong()
            is LoadingItem -> Long.MAX_VALUE
            is AdItem -> Long.MAX_VALUE - 1
            is EmptyItem -> Long.MAX_VALUE - 2
            is TblItem -> "tbl_${data.data.id}".hashCode().toLong()
        }

}
