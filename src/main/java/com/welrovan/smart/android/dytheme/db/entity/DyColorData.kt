/*
 * Pairs an integer _id with a list of color integers; equality compares both, including list
 * contents.
 */
package com.welrovan.smart.android.dytheme.db.entity

data class DyColorData(
    val _id:Int,
    val colors:List<Int>
)
