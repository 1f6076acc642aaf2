/*
 * Drives the wallpaper repository end to end against a local theme server that is started for each
 * test and stopped after it. It pages the remote catalogue into local storage, filters by a
 * category and a tag found by name among the loaded masters, likes an item and downloads it. The
 * later steps depend on the earlier ones, because the item that is liked and downloaded is the
 * first one stored by the first page load.
 */
package com.welrovan.smart.android.dytheme.repository

import com.welrovan.smart.android.LauncherRobolectric
import com.welrovan.smart.android.dytheme.ThemeTestSupport
import com.welrovan.smart.android.dytheme.db.TagType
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
class DyWallpaperRepositoryTest {
    private lateinit var server: ThemeServer
    private val context = LauncherRobolectric.context()

    @Before
    fun setUp() {
        LauncherRobolectric.reset()
        server = ThemeTestSupport.startServer()
        LauncherRobolectric.startLauncher()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun cataloguePagesFiltersLikesAndDownloadsTheWallpaperAsWallpaperJpg() = runBlocking {
        val repository = DyWallpaperRepository.getInstance()
        repository.initLatestTime(context, 0L)
        var loaded = 0
        repository.loadRemoteItems(context, 1) { count, _ -> loaded = count }
        assertEquals(10, loaded)
        repository.initLatestTime(context, 0L)
        val stored = repository.getLocalItems(context)
        assertEquals(10, stored.size)

        repository.loadMasters(context) { _, error -> assertEquals(null, error) }
        val city = repository.getCategories(context).single { it.name == "City" }
        // all() is also true for an empty page, so this check shows only that no item outside the
        // chosen category comes back; the tag check below has the same limit.
        assertTrue(repository.loadItemsByCategory(context, city, 1).first.all { 4 in it.categories })
        val space = repository.getTags(context).single { it.name == "Space" }
        assertTrue(repository.loadRelatedByTag(context, space, 1).first.all { 6 in it.tags })

        val wallpaper = repository.getItem(context, stored[0].uuid, "Wallpapers")!!
        val likes = server.getLikes(wallpaper.uuid)
        assertEquals(true, repository.likeItem(context, wallpaper))
        assertEquals(likes + 1, server.getLikes(wallpaper.uuid))
        assertTrue(DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, wallpaper.id))

        // The download is kept in a folder named after the item's uuid.
        val file = repository.download(context, wallpaper)!!
        assertEquals("wallpaper.jpg", file.name)
        assertEquals(wallpaper.uuid, file.parentFile!!.name)
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file begins as a JPEG image.
        assertEquals(0xFF.toByte(), file.readBytes()[0])
        assertEquals(0xD8.toByte(), file.readBytes()[1])
        // The size text must be digits, a dot, two decimals, a space and then B or KB, for example
        // 12.34 KB or 512.00 B.
        assertTrue(repository.getDownloadSize(context, wallpaper).matches(Regex("\\d+\\.\\d\\d K?B")))
        // Only this one wallpaper was downloaded, so the downloads list holds exactly its uuid.
        assertEquals(listOf(wallpaper.uuid), repository.loadDownloads(context).map { it.uuid })
    }
}
