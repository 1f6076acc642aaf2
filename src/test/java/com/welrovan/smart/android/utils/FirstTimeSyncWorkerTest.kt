package com.welrovan.smart.android.utils

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.welrovan.smart.android.LauncherRobolectric
import com.welrovan.smart.android.dytheme.ThemeTestSupport
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import themeserver.ThemeServer

@RunWith(RobolectricTestRunner::class)
class FirstTimeSyncWorkerTest {
    private lateinit var server: ThemeServer
    private val context = LauncherRobolectric.context()

    @Before
    fun setUp() {
        LauncherRobolectric.reset()
        server = ThemeTestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    private fun playThemes() = runBlocking { DyThemesDatabase.getDatabase(context).dyThemesDao().getAllPlayThemes(50, 0) }

    @Test
    fun firstStartSeedsTheMastersCreatesTheUserAndLoadsTheThemes() {
        LauncherRobolectric.startLauncher()

        val info = ThemeTestSupport.runWork(context, FirstTimeSyncWorker::class.java.name)

        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        val db = DyThemesDatabase.getDatabase(context)
        runBlocking {
            assertEquals(6, db.dyColorsDao().getColors(TagType.Theme).size)
            assertEquals(5, db.dyCategoriesDao().getCategories(TagType.Wallpaper).size)
            assertEquals(8, db.dyTagsDao().getTags(TagType.Wallpaper).size)
        }
        assertEquals(mapOf("u1" to "US"), server.users)
        assertEquals(5, playThemes().size)
        assertEquals(WorkInfo.State.ENQUEUED,
            WorkManager.getInstance(context).getWorkInfosForUniqueWork("daily_sync_job").get().single().state)
    }

    @Test
    fun dailySyncLoadsTheChangedSourcesAndAFirstRunWithoutSyncedThemesGoesOn() {
        LauncherRobolectric.startLauncher()
        ThemeTestSupport.runWork(context, FirstTimeSyncWorker::class.java.name)
        // no theme of the catalogue is synced yet: its latest time is unknown and loading goes on
        val repository = DyThemeRepository.instance
        runBlocking { repository.initLatestTime(context, 0L) }
        assertTrue(repository.canLoadMore)

        server.addToSource(1, "com.welrovan.smart.theme.aurora", "Aurora", true, "Neon", "Purple")
        ThemeTestSupport.runWork(context, FirstTimeSyncWorker.DailySyncWorker::class.java.name)

        assertEquals(6, playThemes().size)
        val aurora = runBlocking { DyThemesDatabase.getDatabase(context).dyThemesDao().getTheme("com.welrovan.smart.theme.aurora") }!!
        assertEquals(listOf(4), aurora.tags)
        assertEquals(listOf(5), aurora.colors)
        assertEquals(1, aurora.isPro())
    }
}
