/*
 * A WorkManager job that runs only in the app's main process: it prepares the local database,
 * registers the user when a country is available, loads themes, and then schedules a daily job.
 * The daily job runs three sync steps, counts how many succeeded, and turns that count and the run
 * attempt count into success, retry or failure. Both workers share the same process-name check.
 */
package com.welrovan.smart.android.utils

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.welrovan.smart.android.common.readCurrentProcessName
import com.welrovan.smart.android.core.utils.BannerHelper
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.Helper
import com.welrovan.smart.android.dytheme.repository.ThemesRepository
import com.welrovan.smart.android.news.api.NewsApiRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FirstTimeSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {

        val context = applicationContext
        // Only the main app process performs the sync
        val processName = context.readCurrentProcessName()
        if (processName != context.packageName)
            return Result.success()

        // firstTimeTask catches its own exceptions, so the daily job is always scheduled after it
        // and this worker always reports success.
        firstTimeTask(context)
        scheduleRepeatingDailyWork(context)
        return Result.success()
    }

    private fun scheduleRepeatingDailyWork(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val dailyWork = PeriodicWorkRequestBuilder<DailySyncWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(1, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()

        // With KEEP, an existing "daily_sync_job" stays as it is, so running this worker again
        // does not restart the 24-hour period or the 1-hour initial delay.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "daily_sync_job",
            ExistingPeriodicWorkPolicy.KEEP,
            dailyWork
        )
    }

    private suspend fun firstTimeTask(context: Context) {
        withContext(Dispatchers.IO) {
            // Any exception ends the remaining steps silently, so a failed database setup also
            // skips user creation and theme loading.
            try {
                Helper.initMasterInDB(context)
                val country = TaskWorker.getCountry(context)
                // The user is created only for a non-null, non-empty country, and themes load only
                // when onCreateUser returns true.
                if (country != null && country.isNotEmpty()) {
                    val res = DyApiService.onCreateUser(context,country)
                    if (res) {
                        ThemesRepository.loadPlayThemesInBg(context)
                    }
                }
            } catch (ignore: Exception) {
            }
        }
    }

    class DailySyncWorker(
        context: Context,
        params: WorkerParameters
    ) : CoroutineWorker(context, params) {

        override suspend fun doWork(): Result {
            val context = applicationContext
            // Only the main app process performs the sync
            val processName = context.readCurrentProcessName()
            if (processName != context.packageName)
                return Result.success()

            // Outcome depends on how many sync tasks succeeded and on the attempt count
            return when (doDailySyncJob(context)) {
                // No task succeeded: runAttemptCount starts at 0, so attempts 0, 1 and 2 retry,
                // and attempt 3 reports success.
                0 -> if (runAttemptCount > 2) Result.success() else Result.retry()
                // One task succeeded: attempts 0 and 1 retry, and attempt 2 reports failure.
                1 -> if (runAttemptCount > 2) Result.success() else if (runAttemptCount > 1) Result.failure() else Result.retry()
                else -> Result.success()
            }
        }

        /**
         * Returns a count from 0 to 3. If a step throws, the later steps are skipped and the count
         * reached so far is returned.
         */
        private suspend fun doDailySyncJob(context: Context): Int {
            var totalSuccessTask = 0
            withContext(Dispatchers.IO) {
                try {
                    val config = BannerHelper.loadAppConfig(context)
                    if (!config.isNullOrEmpty()) {
                        // The config counts as a success only when it is neither null nor empty.
                        totalSuccessTask++
                    }
                    val themeLoadRes = ThemesRepository.loadPlayThemesInBg(context)
                    if (themeLoadRes) {
                        totalSuccessTask++
                    }
                    Log.d("DailySyncWorker", "Result daily load theme $themeLoadRes")
                    val deleteNewsRes = NewsApiRepository.deleteOldNewsInBg(context)
                    if (deleteNewsRes) {
                        totalSuccessTask++
                    }
                } catch (e: Exception) {
                }
            }
            return totalSuccessTask
        }
    }
}
