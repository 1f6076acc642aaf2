/*
 * Room column converters. A null list is written as null but read back as an empty list, and a
 * null or unknown type name reads as ThemeType.Dy.
 */
package com.welrovan.smart.android.dytheme.db

import androidx.room.TypeConverter
import org.json.JSONArray

/** Stores list columns as JSON array text and the theme type by its name. */
class DyConverters {

    @TypeConverter
    fun saveList(list: List<String>?): String? = list?.let { JSONArray(it).toString() }

    @TypeConverter
    fun restoreList(value: String?): List<String> {
        // Both null and "" read as an empty list; any other text must be a JSON array, or
        // JSONArray throws.
        val array = if (value.isNullOrEmpty()) JSONArray() else JSONArray(value)
        return (0 until array.length()).map { array.getString(it) }
    }

    @TypeConverter
    fun saveIntList(list: List<Int>?): String? = list?.let { JSONArray(it).toString() }

    @TypeConverter
    fun restoreIntList(value: String?): List<Int> {
        val array = if (value.isNullOrEmpty()) JSONArray() else JSONArray(value)
        return (0 until array.length()).map { array.getInt(it) }
    }

    @TypeConverter
    fun fromThemeType(type: ThemeType): String = type.name

    @TypeConverter
    fun toThemeType(value: String?): ThemeType =
        ThemeType.values().firstOrNull { it.name == value } ?: ThemeType.Dy
}
