/*
 * Pairs an integer _id with a list of category integers; equality compares both, including list
 * contents.
 */
package com.welrovan.smart.android.dytheme.db.entity

data class DyCategoryData(
    val _id:Int,
    val categories:List<Int>
)
