/*
 * Holds a packageName and a name string, with no integer _id, unlike DyThemePageIndex.
 */
package com.welrovan.smart.android.dytheme.db.entity

data class DyThemeSearchPageIndex(
    val packageName:String,
    val name:String
)
