/*
 * Groups an integer _id with three integer lists (colors, tags, categories), all compared by
 * value.
 */
package com.welrovan.smart.android.dytheme.db.entity

data class DyRankData(
    val _id:Int,
    val colors:List<Int>,
    val tags:List<Int>,
    val categories:List<Int>
)
