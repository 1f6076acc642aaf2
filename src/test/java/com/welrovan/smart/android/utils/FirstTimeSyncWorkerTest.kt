/*
 * Exercises the theme sync workers and repository against a local theme server that is started for
 * each test and stopped after it. Work runs through ThemeTestSupport.runWork, and the results are
 * read back from DyThemesDatabase inside runBlocking. The tests cover seeding on first start
 * together with creating the user, a daily sync that picks up a theme added to a source, and
 * decoding a seeded asset whose multibyte characters cross read boundaries. The last test covers a
 * source whose theme failed partway and is loaded by the next sync.
 */
package com.welrovan.smart.android.utils

import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.welrovan.smart.android.LauncherRobolectric
import com.welrovan.smart.android.dytheme.ThemeTestSupport
import com.sun.net.httpserver.HttpServer
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.Helper
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.ThemesRepository
import com.welrovan.smart.android.dytheme.repository.playThemesUrl
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
            // These counts are what the seeded master data gives for each kind and tag type.
            assertEquals(6, db.dyColorsDao().getColors(TagType.Theme).size)
            assertEquals(5, db.dyCategoriesDao().getCategories(TagType.Wallpaper).size)
            assertEquals(8, db.dyTagsDao().getTags(TagType.Wallpaper).size)
        }
        // The server has recorded exactly one user, u1, with country US.
        assertEquals(mapOf("u1" to "US"), server.users)
        assertEquals(5, playThemes().size)
        // After the first sync, exactly one work is queued under the unique name daily_sync_job.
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

        // Aurora is added to source 1. The daily worker must store it, so the count goes from 5 to
        // 6, with its tag and colour kept as ids 4 and 5 and the true flag read back as isPro() 1.
        server.addToSource(1, "com.welrovan.smart.theme.aurora", "Aurora", true, "Neon", "Purple")
        ThemeTestSupport.runWork(context, FirstTimeSyncWorker.DailySyncWorker::class.java.name)

        assertEquals(6, playThemes().size)
        val aurora = runBlocking { DyThemesDatabase.getDatabase(context).dyThemesDao().getTheme("com.welrovan.smart.theme.aurora") }!!
        assertEquals(listOf(4), aurora.tags)
        assertEquals(listOf(5), aurora.colors)
        assertEquals(1, aurora.isPro())
    }

    @Test
    fun seedingKeepsNamesWhoseCharactersStraddleAReadOfTheAsset() {
        // 3-byte characters across the asset's 1024-byte reads
        val name = "\u20ac".repeat(700)
        // The JSON is zipped as themes.json, and that zip in turn becomes assets/themes.zip inside
        // a temporary apk.
        val json = ByteArrayOutputStream().also { zip ->
            ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("themes.json")); it.write("{\"tags\":[{\"id\":1,\"name\":\"$name\"}]}".toByteArray()) }
        }
        val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/themes.zip")); it.write(json.toByteArray()) }
        // An AssetManager reading only this apk is built by reflection, because addAssetPath is
        // not public API.
        val apkAssets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(apkAssets, apk.path)

        // The wrapper swaps only the assets, so the seeding still writes into the test's own
        // database.
        runBlocking { Helper.initMasterInDB(object : ContextWrapper(context) { override fun getAssets() = apkAssets }) }

        // single() also proves that exactly one theme tag was seeded, with its name intact.
        assertEquals(name, runBlocking { DyThemesDatabase.getDatabase(context).dyTagsDao().getTags(TagType.Theme) }.single().name)
    }

    @Test
    fun aSourceThatFailedPartwayIsLoadedByTheNextSyncAndAFailingListenerHearsOnce() {
        // Port 0 on loopback lets the system pick a free port; root is built from the address
        // actually bound.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val root = "http://${http.address.address.hostAddress}:${http.address.port}/"
        // The second entry has no packageName, which makes that theme fail during the first load.
        var themes = """[{"packageName":"com.welrovan.smart.theme.one"},{"name":"No package"}]"""
        http.createContext("/") { exchange ->
            val body = (if (exchange.requestURI.path == "/s.json") """{"themes":$themes}"""
                else """{"sources":[{"url":"${root}s.json","lastUpdateTime":5}]}""").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        playThemesUrl = root + "main.json"
        try {
            runBlocking { ThemesRepository.loadPlayThemesInBg(context) }
            // the source lists the same time, now with the theme that failed fixed
            themes = """[{"packageName":"com.welrovan.smart.theme.one"},{"packageName":"com.welrovan.smart.theme.two"}]"""
            runBlocking { ThemesRepository.loadPlayThemesInBg(context) }
        } finally {
            // Stopped in finally so the port is released even when a load throws.
            http.stop(0)
        }
        // Both themes are present even though the source's time stayed at 5, so the partial
        // failure must not have marked that time as done.
        assertEquals(2, playThemes().size)

        // the server's two sources, and a listener whose onSuccess throws
        playThemesUrl = server.playThemesUrl
        var successes = 0
        var errors = 0
        runBlocking {
            // onSuccess throws every time it is called.
            ThemesRepository.loadThemes(context, DyThemesDatabase.getDatabase(context), object : ThemesRepository.IThemeSyncListener {
                override fun loadDbItem() = true
                override suspend fun onError(message: String) { errors++ }
                override suspend fun onSuccess() { successes++; throw IllegalStateException("closed") }
                override suspend fun onAdded(themes: List<DyThemeEntity>) {}
            })
        }
        // onSuccess ran once, the throw reached onError exactly once, and loadThemes itself did
        // not throw, or runBlocking would have failed the test.
        assertEquals(1 to 1, successes to errors)
    }
}
