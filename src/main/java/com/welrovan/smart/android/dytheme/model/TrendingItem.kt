package com.welrovan.smart.android.dytheme.model

import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity

/** One entry of a trending list: the server id of a theme or wallpaper and its colours. */
data class TrendingItem(val id: Int, val colors: List<Int>) {
    /**
     * These are filled in after construction. loadTrending sets exactly one of theme and
     * wallpaper, and colorsList stays empty until it is resolved from colors.
     */
    var colorsList: List<DyColorsEntity> = emptyList()
    var theme: DyThemeEntity? = null
    var wallpaper: DyWallpaperEntity? = null
}
