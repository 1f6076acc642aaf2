package com.welrovan.smart.android.utils

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

object TaskWorker {
    /** The device's country (ISO code, upper case): from the SIM, else the network, else the locale. */
    fun getCountry(context: Context): String? {
        // Without a telephony service only the locale is left; empty ISO codes are skipped too.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return listOf(telephony?.simCountryIso, telephony?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }?.uppercase(Locale.ROOT)
    }
}
