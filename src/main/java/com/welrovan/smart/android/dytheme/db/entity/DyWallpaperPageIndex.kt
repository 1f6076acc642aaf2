/*
 * Holds an integer _id and a uuid string, with equality and copy over both.
 */
package com.welrovan.smart.android.dytheme.db.entity

data class DyWallpaperPageIndex(
    val _id:Int,
    val uuid:String
)
