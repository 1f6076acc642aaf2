/*
 * Loads bundled master data into the app database the first time it is needed. initMasterInDB
 * reads themes.json out of themes.zip and then wallpapers.json out of wallpapers.zip through
 * readJsonFromZipAsset, which does the zip reading on the IO dispatcher. Each import runs only
 * while no colors row with a non-zero latest time exists for its TagType. It then upserts
 * categories, tags and colors tagged with that type. The theme pass always runs before the
 * wallpaper pass, and the method returns a short summary of what each pass imported.
 */
package com.welrovan.smart.android.dytheme.db

import android.content.Context
import android.util.Log
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.dytheme.utils.toTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Holds no state; each call reopens the assets and fetches the database through
 * DyThemesDatabase.getDatabase.
 */
object Helper {
    // Suspend function to read all zip data on a background thread
    private suspend fun readJsonFromZipAsset(
        context: Context,
        zipFileName: String,
        targetJsonFileName: String
    ): String = withContext(Dispatchers.IO) { // Use Dispatchers.IO for file operations
        // Stays empty when no entry matches or an IOException occurs, and callers read an empty
        // result as "file not found".
        var jsonString = ""
        try {
            context.assets.open(zipFileName).use { inputStream -> // .use for automatic closing
                ZipInputStream(inputStream).use { zipInputStream -> // .use for automatic closing
                    var zipEntry: ZipEntry?
                    while (zipInputStream.nextEntry.also { zipEntry = it } != null) {
                        // The name match ignores case, so an entry named "THEMES.json" also
                        // matches "themes.json".
                        if (zipEntry?.name.equals(targetJsonFileName, ignoreCase = true)) {
                            // The entry is copied in chunks of up to 1024 bytes, so a 2500-byte
                            // entry can arrive as 1024, 1024 and 452 bytes before read returns -1.
                            val buffer = ByteArray(1024)
                            val jsonBuilder = ByteArrayOutputStream()
                            var len: Int
                            // zipInputStream.read(buffer) should stay within the zip entry
                            while (zipInputStream.read(buffer).also { len = it } != -1) {
                                jsonBuilder.write(buffer, 0, len)
                            }
                            // The bytes are decoded only after the whole entry is collected, so a
                            // multi-byte UTF-8 character split across two chunks still decodes
                            // correctly.
                            jsonString = jsonBuilder.toString("UTF-8")
                            // Only the first matching entry is read, and any later entry with the
                            // same name is ignored.
                            break
                        }
                        // Each non-matching entry is closed before the next one is requested.
                        zipInputStream.closeEntry()
                    }
                }
            }
        } catch (e: IOException) {
            // An unreadable asset yields an empty string
        }
        jsonString
    }

    /**
     * Returns an empty string when neither pass imports. Otherwise it returns the pass summaries
     * joined with no separator, for example "T  T:3: C:5 C:7W  T:2: C:4 C:6".
     */
    suspend fun initMasterInDB(context: Context): String {

        // Read data (potentially long part)
        val jsonStringData = readJsonFromZipAsset(context, "themes.zip", "themes.json")
        var data = ""
        // The database is fetched only after the theme zip has been read.
        val db = DyThemesDatabase.getDatabase(context)


        // A null result counts as 0, meaning no theme colors are stored yet. The gate looks only
        // at colors, not at categories or tags.
        val lastTimeColors = db.dyColorsDao().getLatestTimeColors(TagType.Theme) ?: 0L
        if (jsonStringData.isNotEmpty() && lastTimeColors == 0L) {
            try {
                // Malformed text makes JSONObject throw. The catch below handles it, so no theme
                // rows are written.
                val jsonObjectData = JSONObject(jsonStringData)
                // A missing array is replaced by an empty one, so its loop below is skipped.
                val tags = jsonObjectData.optJSONArray("tags") ?: JSONArray()
                val categories = jsonObjectData.optJSONArray("categories") ?: JSONArray()
                val colors = jsonObjectData.optJSONArray("colors") ?: JSONArray()

                val tagType =  TagType.Theme
                if (categories.length() > 0) {
                    val categoriesDao = db.dyCategoriesDao()
                    for (i in 0 until categories.length()) {
                        val obj = categories.optJSONObject(i)
                        // If status is false, itemCount is stored as -1 no matter what count says;
                        // a missing status counts as true. For example,
                        // {"status":false,"count":12} gives -1, {"count":12} gives 12, and {}
                        // gives 0.
                        categoriesDao.upsert(
                            DyCategoryEntity(
                                categoryId = obj.optInt("id", 0),
                                name = obj.optString("name", ""),
                                time = obj.toTime(),
                                createdAt = obj.toCreatedTime(),
                                imagePath = obj.optString("imagePath", ""),
                                tagType = tagType,
                                itemCount =  if(obj.optBoolean("status", true))
                                    obj.optInt("count", 0)
                                else
                                    -1,
                            )
                        )
                    }
                }
                if (tags.length() > 0) {
                    val dao = db.dyTagsDao()
                    for (i in 0 until tags.length()) {
                        val obj = tags.optJSONObject(i)
                        // Tags follow the same itemCount rule as categories; a missing id becomes
                        // tagId 0.
                        dao.upsert(
                            DyTagsEntity(
                                tagId = obj.optInt("id", 0),
                                name = obj.optString("name", ""),
                                time = obj.toTime(),
                                createdAt = obj.toCreatedTime(),
                                itemCount =  if(obj.optBoolean("status", true))
                                    obj.optInt("count", 0)
                                else
                                    -1,
                                tagType = tagType,
                            )
                        )
                    }
                }
                // A length is never negative, so this test behaves the same as the "> 0" tests
                // above.
                if (colors.length() != 0) {
                    val dao = db.dyColorsDao()
                    for (i in 0 until colors.length()) {
                        val obj = colors.optJSONObject(i)
                        // Colors add hexCode, which defaults to an empty string; the itemCount
                        // rule is the same as for categories and tags.
                        dao.upsert(
                            DyColorsEntity(
                                colorId = obj.optInt("id", 0),
                                name = obj.optString("name", ""),
                                hexCode = obj.optString("hexCode", ""),
                                time = obj.toTime(),
                                createdAt = obj.toCreatedTime(),
                                itemCount =  if(obj.optBoolean("status", true))
                                    obj.optInt("count", 0)
                                else
                                    -1,
                                tagType = tagType,
                            )
                        )
                    }
                }
                Log.d("initMaster: THEME", "Tag:" + tags.length() + ": categories:" + categories.length()+" colors:"+colors.length())
                // The summary gives the tag, category and color counts in that order, for example
                // "T  T:3: C:5 C:7".
                data += "T "+" T:" + tags.length() + ": C:" + categories.length() + " C:" + colors.length()
            } catch (e: Exception) {
                // An exception stops the rest of the theme import, and upserts already made are
                // not undone here. The wallpaper pass still runs.
                e.printStackTrace()
            }
        }
        // One message covers both skip reasons, and the logged time tells them apart: 0 means the
        // file was missing or empty.
        if (jsonStringData.isEmpty() || lastTimeColors != 0L) {
            Log.d("initMaster: THEME", "Tag:File Not Found or last time $lastTimeColors")
        }


        // Read data (potentially long part)
         val wallpaperJsonStringData = readJsonFromZipAsset(context, "wallpapers.zip", "wallpapers.json")
        // The wallpaper gate is checked separately from the theme gate, so one type can import
        // while the other is skipped.
        val  wallpaperLastTimeColors = db.dyColorsDao().getLatestTimeColors(TagType.Wallpaper) ?: 0L
        if (wallpaperJsonStringData.isNotEmpty() && wallpaperLastTimeColors == 0L) {
        try {
            val jsonObjectData = JSONObject(wallpaperJsonStringData)
            val tags = jsonObjectData.optJSONArray("tags") ?: JSONArray()
            val categories = jsonObjectData.optJSONArray("categories") ?: JSONArray()
            val colors = jsonObjectData.optJSONArray("colors") ?:  JSONArray()
            // The field mapping is the same as in the theme pass; only this tagType separates
            // wallpaper rows from theme rows.
            val tagType =  TagType.Wallpaper

            if (categories.length() > 0) {
                val categoriesDao = db.dyCategoriesDao()
                for (i in 0 until categories.length()) {
                    val obj = categories.optJSONObject(i)
                    // The itemCount rule is the same as in the theme pass: status false gives -1,
                    // otherwise count with a default of 0.
                    categoriesDao.upsert(
                        DyCategoryEntity(
                            categoryId = obj.optInt("id", 0),
                            name = obj.optString("name", ""),
                            time = obj.toTime(),
                            createdAt = obj.toCreatedTime(),
                            imagePath = obj.optString("imagePath", ""),
                            tagType = tagType,
                            itemCount =  if(obj.optBoolean("status", true))
                                obj.optInt("count", 0)
                            else
                                -1,
                        )
                    )
                }
            }
            if (tags.length() > 0) {
                val dao = db.dyTagsDao()
                for (i in 0 until tags.length()) {
                    val obj = tags.optJSONObject(i)
                    dao.upsert(
                        DyTagsEntity(
                            tagId = obj.optInt("id", 0),
                            name = obj.optString("name", ""),
                            time = obj.toTime(),
                            createdAt = obj.toCreatedTime(),
                            itemCount =  if(obj.optBoolean("status", true))
                                obj.optInt("count", 0)
                            else
                                -1,
                            tagType = tagType,
                        )
                    )
                }
            }
            // As in the theme pass, each color's hexCode defaults to an empty string.
            if (colors.length() != 0) {
                val dao = db.dyColorsDao()
                for (i in 0 until colors.length()) {
                    val obj = colors.optJSONObject(i)
                    dao.upsert(
                        DyColorsEntity(
                            colorId = obj.optInt("id", 0),
                            name = obj.optString("name", ""),
                            hexCode = obj.optString("hexCode", ""),
                            time = obj.toTime(),
                            createdAt = obj.toCreatedTime(),
                            itemCount =  if(obj.optBoolean("status", true))
                                obj.optInt("count", 0)
                            else
                                -1,
                            tagType = tagType,
                        )
                    )
                }
            }

            Log.d("initMaster: Wallpaper", "Tag:" + tags.length() + ": categories:" + categories.length()+" colors:"+colors.length())
            // This is appended directly after any theme summary, with no separator.
            data += "W "+" T:" + tags.length() + ": C:" + categories.length() + " C:" + colors.length()

        } catch (e: Exception) {
            // Wallpaper import errors are printed; the theme summary is returned
            e.printStackTrace()
        }
    }
        // A skipped wallpaper pass logs under the "initMaster: THEME" tag.
        if (wallpaperJsonStringData.isEmpty() || wallpaperLastTimeColors != 0L) {
            Log.d("initMaster: THEME", "Tag:File Not Found or last time $wallpaperLastTimeColors")
        }
        // The result is only a report; callers cannot tell from it whether an exception stopped a
        // pass partway.
        return data
    }

}
