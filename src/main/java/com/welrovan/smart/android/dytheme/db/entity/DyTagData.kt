/*
 * Pairs an integer _id with a list of tag integers; equality compares both, including list
 * contents.
 */
package com.welrovan.smart.android.dytheme.db.entity

data class DyTagData(
    val _id:Int,
    val tags:List<Int>
)
