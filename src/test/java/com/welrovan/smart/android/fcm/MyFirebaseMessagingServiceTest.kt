/*
 * Checks the push-message service under Robolectric against a local theme server, with
 * notification permission granted in setup so that notifications can be posted. A data message
 * that carries an id yields a notification that opens the themes screen with that id. A message
 * without an id yields one that opens the launcher. A new token is sent on to the server.
 */
package com.welrovan.smart.android.fcm

import android.Manifest
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.LauncherRobolectric
import com.welrovan.smart.android.dytheme.ThemeTestSupport
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.settings.ui.ThemesActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import themeserver.ThemeServer

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val context = LauncherRobolectric.context()
    private lateinit var server: ThemeServer

    @Before
    fun setUp() {
        LauncherRobolectric.reset()
        server = ThemeTestSupport.startServer()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Builds a RemoteMessage whose data map holds the given pairs, each added in order.
     */
    private fun push(vararg data: Pair<String, String>) = RemoteMessage.Builder("sender-1")
        .apply { data.forEach { addData(it.first, it.second) } }.build()

    @Test
    fun pushOpensTheThemeOrTheLauncherAndTheTokenReachesTheServer() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))

        service.onMessageReceived(push("title" to "New theme", "msg" to "Try it", "id" to "abc"))
        // The tests look each notification up by the hash code of its title, so the two messages
        // are found under different ids; the saved intent is the one a tap would start.
        val theme = shadowOf(nm.getNotification("New theme".hashCode()).contentIntent).savedIntent
        assertEquals(ThemesActivity::class.java.name, theme.component!!.className)
        assertEquals("abc", theme.getStringExtra(ThemesActivity.EXTRA_ID))
        assertEquals("PROMO_NOTIFICATION", theme.getStringExtra(ThemesActivity.EXTRA_FROM))

        service.onMessageReceived(push("title" to "Hello", "msg" to "News"))
        val home = shadowOf(nm.getNotification("Hello".hashCode()).contentIntent).savedIntent
        assertEquals(Launcher::class.java.name, home.component!!.className)

        // A user is created on the server before the token is sent, and that call must report
        // success.
        assertTrue(runBlocking { DyApiService.onCreateUser(context, "US") })
        service.onNewToken("token-1")
        // The token may reach the server asynchronously, so the server is polled up to 100 times
        // at 50 ms intervals, about five seconds in all; because repeat is inline, return ends the
        // whole test as soon as the token is seen.
        repeat(100) { if (server.tokens.containsValue("token-1")) return; Thread.sleep(50) }
        // This line runs only when no poll found the token, and the message shows what the server
        // holds.
        throw AssertionError("the token did not reach the server: ${server.tokens}")
    }
}
