package com.welrovan.smart.android.dytheme

import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.repository.playThemesUrl
import org.robolectric.Shadows.shadowOf
import themeserver.ThemeServer

/** Test support: the theme server's stand-in, with the app pointed at it. */
object ThemeTestSupport {
    @JvmStatic
    fun startServer(): ThemeServer = ThemeServer.start().also {
        // The app's base URLs are static, so every test that starts a server must come through
        // here before the app makes a request.
        DyApiService.baseUrl = it.baseUrl
        DyApiService.fileBaseUrl = it.fileBaseUrl
        playThemesUrl = it.playThemesUrl
    }

    /**
     * Meets the constraints and delays of the work tagged so (its worker's class), and waits until it
     * ran: a one-time work until it finished, a periodic one until it was scheduled for its next period.
     */
    @JvmStatic
    fun runWork(context: Context, tag: String): WorkInfo {
        val workManager = WorkManager.getInstance(context)
        // Expects work with this tag to be enqueued already; first() throws when there is none.
        var info = workManager.getWorkInfosByTag(tag).get().first()
        // A periodic run is recognised by its next schedule time moving past this value.
        val next = info.nextScheduleTimeMillis
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setAllConstraintsMet(info.id)
        driver.setInitialDelayMet(info.id)
        // Periodic work also waits out its period.
        if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
        // At most 200 rounds of 50 ms, about 10 seconds, before failing.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            info = workManager.getWorkInfoById(info.id).get()!!
            if (if (info.periodicityInfo == null) info.state.isFinished
                else info.state == WorkInfo.State.ENQUEUED && info.nextScheduleTimeMillis > next) return info
            Thread.sleep(50)
        }
        throw AssertionError("work $tag did not run: $info")
    }
}
