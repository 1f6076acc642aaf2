/*
 * Holds an integer _id and a packageName string, with equality and copy over both.
 */
package com.welrovan.smart.android.dytheme.db.entity

data class DyThemePageIndex(
    val _id:Int,
    val packageName:String
)
