package com.welrovan.smart.android.news.trends

import android.content.Context
import android.telephony.TelephonyManager
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.news.api.MobiTechInterface
import org.json.JSONArray
import java.util.Locale

/** The trending search terms of the device's country, from the news service. */
object TrendsApiFactory {
    /** Loads on the background thread and answers on the main thread. */
    fun loadTrends(context: Context, callback: TrendsCallback) {
        // The application context is kept, not the caller's, so no activity is held while the load
        // runs.
        val appContext = context.applicationContext
        AppExecutors.executeOnIoThread {
            try {
                // With no country known, an empty one is sent.
                val list = JSONArray(MobiTechInterface.get("trends?country=" + (getCountryCode(appContext) ?: "")))
                val terms = (0 until list.length()).map { list.getString(it) }.toMutableList()
                AppExecutors.executeOnMainThread { callback.onSuccess(terms) }
            } catch (e: Exception) {
                // Any failure, network or JSON, comes back as its text; each load gets exactly one
                // callback.
                AppExecutors.executeOnMainThread { callback.onError(e.toString()) }
            }
        }
    }
}

/** The user's country (ISO code, upper case): the SIM's, else the network's, else the locale's. */
fun getCountryCode(context: Context): String? {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // Empty strings are skipped as well as nulls, so with no SIM and no network the locale's
    // country is used.
    val code = listOf(tm?.simCountryIso, tm?.networkCountryIso, Locale.getDefault().country)
        .firstOrNull { !it.isNullOrEmpty() }
    // Null only when all three sources are empty.
    return code?.uppercase(Locale.ROOT)
}
