/*
 * Room database for themes, wallpapers, sources and the category, colour and tag masters. It hands
 * out one DAO object per kind for the instance's lifetime. getDatabase keeps a single process-wide
 * instance built on the application context, so every caller shares the same database and DAO
 * objects.
 */
package com.welrovan.smart.android.dytheme.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.welrovan.smart.android.dytheme.db.dao.DyCategoriesDao
import com.welrovan.smart.android.dytheme.db.dao.DyColorsDao
import com.welrovan.smart.android.dytheme.db.dao.DyTagsDao
import com.welrovan.smart.android.dytheme.db.dao.DyThemesDao
import com.welrovan.smart.android.dytheme.db.dao.DyThemesDao_Impl
import com.welrovan.smart.android.dytheme.db.dao.DyWallpapersDao
import com.welrovan.smart.android.dytheme.db.dao.DyWallpapersDao_Impl
import com.welrovan.smart.android.dytheme.db.dao.SourceDao
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity

/**
 * The theme catalogue's database. Its tables are made by DyThemesDatabase_Impl; the theme DAO that
 * runs is DyThemesDao_Impl.
 */
@Database(
    entities = [DyThemeEntity::class, DyWallpaperEntity::class, SourceEntity::class,
        DyCategoryEntity::class, DyColorsEntity::class, DyTagsEntity::class],
    version = 1, exportSchema = false
)
@TypeConverters(DyConverters::class)
abstract class DyThemesDatabase : RoomDatabase() {
    /**
     * Each DAO is created on first request and reused afterwards; the theme and wallpaper DAOs are
     * the _Impl classes built directly with this database.
     */
    private val themesDao by lazy { DyThemesDao_Impl(this) }
    private val wallpapersDao by lazy { DyWallpapersDao_Impl(this) }
    private val colorsDao by lazy { DyColorsDao(this) }
    private val tagsDao by lazy { DyTagsDao(this) }
    private val categoriesDao by lazy { DyCategoriesDao(this) }
    private val sourcesDao by lazy { SourceDao(this) }

    /**
     * Declared as DyThemesDao, while the object behind it is always DyThemesDao_Impl.
     */
    fun dyThemesDao(): DyThemesDao = themesDao
    fun dyWallpapersDao(): DyWallpapersDao = wallpapersDao
    fun dyColorsDao() = colorsDao
    fun dyTagsDao() = tagsDao
    fun dyCategoriesDao() = categoriesDao
    fun sourceDao() = sourcesDao

    companion object {
        /**
         * Volatile so a thread that skips the synchronized block still sees a fully built
         * instance.
         */
        @Volatile
        private var INSTANCE: DyThemesDatabase? = null

        /**
         * The second null check inside the lock means two threads racing on first use build only
         * one database.
         */
        fun getDatabase(context: Context): DyThemesDatabase = INSTANCE ?: synchronized(this) {
            // Uses the application context so the singleton does not hold on to an Activity; the
            // file is dy_themes.db.
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, DyThemesDatabase::class.java, "dy_themes.db")
                .build().also { INSTANCE = it }
        }
    }
}
