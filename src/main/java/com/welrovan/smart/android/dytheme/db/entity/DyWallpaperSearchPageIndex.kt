/*
 * Holds a uuid and a name string, with no integer _id, unlike DyWallpaperPageIndex.
 */
package com.welrovan.smart.android.dytheme.db.entity

data class DyWallpaperSearchPageIndex(
    val uuid:String,
    val name:String
)
