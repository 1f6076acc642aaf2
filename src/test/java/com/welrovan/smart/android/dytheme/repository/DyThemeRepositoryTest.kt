/*
 * Runs the theme catalogue against a local theme server. The themes screen must list a page, and
 * an id from a push-style intent must open that theme's detail screen. The repository must filter
 * by category and tag, search, like and download, with each action checked against the server's
 * counters. Two further tests work on the database directly: an update without lists keeps the
 * stored tags, categories, colours and screens, and related themes are all found past a very large
 * row count. setUp resets state, starts the server (which points the app's URLs at it) and starts
 * the launcher, and tearDown stops the server.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Intent
import android.widget.ListView
import com.welrovan.smart.android.LauncherRobolectric
import com.welrovan.smart.android.R
import com.welrovan.smart.android.dytheme.ThemeTestSupport
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.settings.ui.ThemeDetailActivity
import com.welrovan.smart.android.dytheme.utils.toPlayTheme
import com.welrovan.smart.android.settings.ui.ThemesActivity
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import themeserver.ThemeServer

@RunWith(RobolectricTestRunner::class)
class DyThemeRepositoryTest {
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
    fun catalogueListsFiltersSearchesLikesAndDownloadsAndAnIdOpensThatTheme() {
        val themes = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        // The background thread is drained three times so that work queued by earlier drained work
        // also runs before the list is counted; the first page shows 10 themes.
        repeat(3) { LauncherRobolectric.drainBackgroundThread() }
        assertEquals(10, themes.findViewById<ListView>(R.id.themes_list).adapter.count)

        // an id (as a push message brings) opens that theme, though it is not stored yet
        val uuid = server.getThemeUuid(14)
        val opened = Robolectric.buildActivity(ThemesActivity::class.java,
            Intent(context, ThemesActivity::class.java).putExtra("ID", uuid).putExtra("FROM", "PROMO_NOTIFICATION")).setup().get()
        repeat(3) { LauncherRobolectric.drainBackgroundThread() }
        // Opening by id must start ThemeDetailActivity with the theme as a serialized extra, even
        // though that theme was not stored beforehand.
        val detail = shadowOf(opened).nextStartedActivity
        assertEquals(ThemeDetailActivity::class.java.name, detail.component!!.className)
        val theme = detail.getSerializableExtra(ThemeDetailActivity.EXTRA_THEME) as DyThemeEntity
        assertEquals(uuid, theme.uuid)

        val repository = DyThemeRepository.instance
        runBlocking {
            // The callback asserts that the load reported no error.
            repository.loadMasters(context) { _, error -> assertEquals(null, error) }
            val cars = repository.getCategories(context).single { it.name == "Cars" }
            // Page 1 of the category returns its items along with 2 as the next page to load.
            val (inCars, next) = repository.loadItemsByCategory(context, cars, 1)
            assertEquals(2, next)
            // Every item returned for the category carries category id 3, and every item returned
            // for the tag carries tag id 4.
            assertTrue(inCars.isNotEmpty() && inCars.all { 3 in it.categories })
            val neon = repository.getTags(context).single { it.name == "Neon" }
            assertTrue(repository.loadRelatedByTag(context, neon, 1).first.all { 4 in it.tags })
            // The lowercase query must still match names that start with "Golden".
            assertTrue(repository.searchQuery(context, "golden", 1).first.all { it.name.startsWith("Golden") })

            val likes = server.getLikes(uuid)
            // A like must return true, raise the server's count by exactly one and record the like
            // locally.
            assertEquals(true, repository.likeItem(context, theme))
            assertEquals(likes + 1, server.getLikes(uuid))
            assertTrue(DyLocalPrefRepository.isLiked(context, TagType.Theme, theme.id))

            val downloads = server.getDownloads(uuid)
            // A download must return a file and raise the server's download count by one. The file
            // is a zip whose theme.json names the uuid, and the stored download keeps the
            // downloads value of the theme that was passed in.
            val file = repository.download(context, theme)!!
            assertEquals(downloads + 1, server.getDownloads(uuid))
            ZipFile(file).use { assertTrue(String(it.getInputStream(it.getEntry("theme.json")).readBytes()).contains(uuid)) }
            assertTrue(repository.loadDownloads(context).any { it.uuid == uuid && it.downloads == theme.downloads })
        }
    }

    @Test
    fun anUpdateWithoutTagsColorsCategoriesOrScreensKeepsTheStoredOnes() = runBlocking {
        val dao = DyThemesDatabase.getDatabase(context).dyThemesDao()
        val json = JSONObject().put("_id", 99).put("packageName", "com.welrovan.smart.theme.kept").put("screens", JSONArray().put("one.jpg"))
        // The first upsert stores tags [4], categories [3], colours [5] and one screen. json.put
        // changes the same object, so the second upsert converts it with an empty screens array
        // and without the lists.
        dao.upsert(json.toPlayTheme(tags = listOf(4), categories = listOf(3), colors = listOf(5)))
        dao.upsert(json.put("screens", JSONArray()).toPlayTheme())
        val kept = dao.getThemeByID(99)!!
        // The stored row must keep all four of the earlier lists.
        assertEquals(listOf(listOf(4), listOf(3), listOf(5), listOf("one.jpg")), listOf(kept.tags, kept.categories, kept.colors, kept.screens))
    }

    @Test
    fun relatedThemesBeyondTheDatabasesParameterLimitAreAllFound() = runBlocking {
        val dao = DyThemesDatabase.getDatabase(context).dyThemesDao()
        val theme = JSONObject().put("packageName", "p").toPlayTheme(tags = listOf(7))
        // 32800 copies share tag 7, with server ids 100000 to 132799 and distinct package names
        // and uuids. That count exceeds SQLite's default limit of 32766 bound parameters in one
        // statement.
        dao.insertThemes(List(32800) { theme.copy(serverId = 100000 + it, packageName = "p$it", uuid = "p$it") })
        val item = dao.getThemeByID(100000)!!
        // Every copy except the item itself is related, so the count is 32800 minus 1, which gives
        // 32799.
        assertEquals(32799, DyThemeRepository.instance.loadRelatedItems(context, item).count { it.packageName.startsWith("p") })
    }
}
