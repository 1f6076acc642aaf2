package com.welrovan.smart.android.news.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NewsApiRepository {
    private const val MAX_AGE_MS = 24 * 60 * 60 * 1000L

    /** Forgets the news cached more than a day ago (preferences "news_prefs", per language). */
    suspend fun deleteOldNewsInBg(context: Context): Boolean = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        val old = System.currentTimeMillis() - MAX_AGE_MS
        val editor = prefs.edit()
        prefs.all.forEach { (key, value) ->
            if (key.startsWith("lang_timestamp_") && value is Long && value < old) {
                editor.remove(key).remove("news_" + key.removePrefix("lang_timestamp_"))
            }
        }
        editor.commit()
    }
}
