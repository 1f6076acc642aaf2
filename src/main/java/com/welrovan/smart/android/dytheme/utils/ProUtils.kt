/*
 * Finds installed theme packages, caches each package name with its last-update time, and builds
 * theme entities from each package's theme.json asset. getInstalledThemesInBackground is the core
 * step. It collects packages that answer an apply-theme intent, adds installed packages listed in
 * the themes database, swaps the result into packInfos under lock, and then reads each package's
 * JSON. isInstalled, getTime and getPackages only read that cached list, so they reflect the last
 * refresh. The callback entry points launch on the IO dispatcher through GlobalScope, and only
 * getPromoThemes moves to the main thread before calling back.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Build
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemePageIndex
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ProUtils {

    /**
     * Keeps only entities whose isPro() returns exactly 1, in their original order; an empty input
     * gives an empty list.
     */
    fun filter(themePro: List<DyThemeEntity>): List<DyThemeEntity> {
        return themePro.filter { it.isPro() == 1 }
    }
    data class PackInfo(
        val pack: String,
        val time: Long
    );

    /**
     * Guards packInfos: every read and the refresh swap happen inside synchronized blocks on this
     * object.
     */
    private val lock = Any()
    private val packages: MutableMap<String, Long> = HashMap()
    private val packInfos: MutableList<PackInfo> = ArrayList()
    /**
     * onTheme is invoked on an IO worker thread, not the main thread.
     */
    fun getQueuePackage(c: Context, onTheme: (String?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            onTheme(getQueuePackageInBackground(c))
        }
    }

    /**
     * The runnable runs on the IO thread after the refresh, even when the scans inside it
     * swallowed exceptions.
     */
    fun updatePackages(context: Context, runnable: Runnable? = null) {
        GlobalScope.launch(Dispatchers.IO) {
            getInstalledThemesInBackground(context)
            runnable?.run()
        }
    }

    // Picks the most recently updated theme package from the last 15 minutes.
    suspend fun getQueuePackageInBackground(c: Context): String? {
        // A non-null result from ThemeUtils short-circuits the local search entirely.
        var q = ThemeUtils.get().getQueuePackageCompat(c)
        if (q != null)
            return q
        // The cache is filled lazily, only when both collections are empty; if both are still
        // empty afterwards, there is nothing to choose and null is returned.
        if (packInfos.isEmpty() && packages.isEmpty()) {
            getInstalledThemesInBackground(c)
        }
        if (packInfos.isEmpty() && packages.isEmpty()) {
            return null
        }
        // The cut-off is now minus 900,000 ms; for example, at now = 1,000,000 ms only times of
        // 100,000 or later are considered.
        val t = System.currentTimeMillis() - (1L * 60 * 15 * 1000)
        q = null
        var max = 0L
        // Iterates a snapshot so that a concurrent refresh swapping packInfos cannot disturb the
        // loop; the strict less-than means that on equal times the entry seen first wins.
        for (e in synchronized(lock) { packInfos.toList() }) {
            if (e.time < t)
                continue
            if (max < e.time && e.pack != "com.welrovan.smart.android") {
                max = e.time
                q = e.pack
            }
        }
        // Shares max with the loop above, so an entry here replaces the earlier pick only if its
        // time is strictly newer.
        for (e in packages) {
            if (e.value < t)
                continue
            if (max < e.value && e.key != "com.welrovan.smart.android") {
                max = e.value
                q = e.key
            }
        }
        return q
    }

    fun isInstalled(pack: String): Boolean {
        synchronized(lock) {
            return try {
                packInfos.any { it.pack == pack }
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Falls back to the current time when the package is not cached or has no matching entry.
     */
    fun getTime(pack: String): Long {
        return if (isInstalled(pack)) {
            synchronized(lock) {
                val p = packInfos.firstOrNull { it.pack == pack }
                return p?.time ?: System.currentTimeMillis()
            }
        } else {
            System.currentTimeMillis()
        }
    }

    /**
     * Returns a new list of names, so callers can iterate it without holding the lock.
     */
    fun getPackages(): List<String> {
        synchronized(lock) {
            return packInfos.map { it.pack }
        }
    }

    interface ThemeReader {
        fun onTheme(pojo: DyThemeEntity)
    }

    interface ThemesReaders {
        fun onThemes(themes: List<DyThemeEntity>)
    }

    fun getInstalledThemes(
        context: Context,
        readable: ThemesReaders
    ) {
        // The list returned by the refresh is discarded; entities are rebuilt from the cached
        // names, with getTime supplying each stored time.
        GlobalScope.launch(Dispatchers.IO) {
            getInstalledThemesInBackground(context)
            readable.onThemes(getPackages().mapNotNull { getExternalCMMTheme(context, it, getTime(it)) })
        }
    }

    suspend fun getInstalledThemesInBackground(context: Context): List<DyThemeEntity> {
        val ret: MutableList<DyThemeEntity> = ArrayList()
        // The list is built apart and then swapped into the shared one under the lock, which
        // isInstalled, getTime and getPackages also hold while they read it.
        val found: MutableList<PackInfo> = ArrayList()

        val pm = context.packageManager
        // Any exception here, including one from getPackageInfo for a single package, ends the
        // intent scan but keeps the entries already added to found.
        try {
            val intent = Intent("com.welrovan.smart.android.intent.action.APPLY_THEME")
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            val resolveInfo =
                pm.queryIntentActivities(intent, PackageManager.GET_SIGNATURES)
            if (resolveInfo.isNotEmpty()) {
                for (info in resolveInfo) {
                    // Leaves out the fixed package literal and this app's own package.
                    if (info.activityInfo.packageName != "com.welrovan.smart.android"
                        && info.activityInfo.packageName != context.packageName
                    ) {
                        found.add(
                            PackInfo(
                                pack = info.activityInfo.packageName,
                                time = pm.getPackageInfo(info.activityInfo.packageName, 0).lastUpdateTime
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
        }
        try {
            val themesDao = DyThemesDatabase.getDatabase(context).dyThemesDao()
            var themes: MutableList<DyThemePageIndex> = ArrayList()
            // Fetches pages of 100 until a short page arrives; for example, 250 rows give pages of
            // 100, 100 and 50, while exactly 200 rows need a third, empty query before the loop
            // stops.
            val limit = 100
            var skip = 0
            var p: List<DyThemePageIndex>
            do {
                p = themesDao.getAllPlayThemesPaged(limit, skip)
                themes.addAll(p)
                skip += p.size
            } while (p.size == limit)
            for (e in themes) {
                // Skips packages that the intent scan already found, so each package name appears
                // once in found.
                if (found.any { it.pack == e.packageName })
                    continue
                if (isInstalled(context, e.packageName)) {
                    found.add(
                        PackInfo(
                            pack = e.packageName,
                            time = pm.getPackageInfo(e.packageName, 0).lastUpdateTime
                        )
                    )
                }
            }
        } catch (e: Exception) {
        }
        // clear and addAll happen under a single lock, so readers never see a half-filled list.
        synchronized(lock) {
            packInfos.clear()
            packInfos.addAll(found)
        }
        // Entities are built outside the lock, and packages whose conversion returns null are
        // dropped.
        found.mapNotNullTo(ret) { getExternalCMMTheme(context, it.pack, it.time) }
        return ret
    }

    fun getRecommendTheme(context: Context, packs: List<String>, callback: ThemeReader) {
        GlobalScope.launch(Dispatchers.IO) {
            // Stops at the first installed pack that yields an entity, so list order sets
            // priority; if no pack qualifies, the callback is never called.
            for (pack in packs) {
                if (!isInstalled(pack))
                    continue
                val theme = getExternalCMMTheme(context, pack, getTime(pack)) ?: continue
                callback.onTheme(theme)
                return@launch
            }
        }
    }
    fun getPromoThemes(context: Context, callback: ThemesReaders) {
        GlobalScope.launch(Dispatchers.IO) {
            val themes = filter(getInstalledThemesInBackground(context))
            withContext(Dispatchers.Main) { callback.onThemes(themes) }
        }
    }

    fun getMyTheme(c: Context): DyThemeEntity? {
        // If theme.json is missing or invalid, the stack trace is printed and the fixed fields
        // below are set on an empty object instead.
        var j: JSONObject = try {
            JSONObject(readAssetFile(c.assets))
        } catch (e: Exception) {
            e.printStackTrace()
            JSONObject()
        }
        return try {
            // These puts overwrite any keys of the same name that came from theme.json.
            j.put("_id", 0);
            j.put("version", ThemeUtils.get().getVersionCode(c, c.packageName))
            j.put("name", "Default Theme")
            j.put("time", System.currentTimeMillis())
            j.put("packageName", c.packageName)
            j.put("downloads", 0)
            j.put("downloadUrl", "https://play.google.com/store/apps/details?id=" + c.packageName)
            j.put("tags", JSONArray())

            j.toPlayTheme()
        } catch (e: Exception) {
            null
        }
    }

    fun getExternalCMMTheme(c: Context, pname: String, time: Long?): DyThemeEntity? {
        var j: JSONObject = try {
            val pm = c.getPackageManager()
            val res = pm.getResourcesForApplication(pname)
            val am = res.assets
            var themeJson = readAssetFile(am)
            val jsonObject = JSONObject(themeJson)
            // This return null exits the whole function, so a theme that needs a newer SDK yields
            // no entity; for example, minSdk 30 on SDK 29 returns null.
            if (jsonObject.has("minSdk")) {
                if (jsonObject.getInt("minSdk") > Build.VERSION.SDK_INT)
                    return null
            }
            jsonObject
        } catch (e: Exception) {
            e.printStackTrace()
            JSONObject()
        }
        return try {
            j.put("version", ThemeUtils.get().getVersionCode(c, pname))
            j.put("_id", -1)
            // With org.json, putting a null time removes the key rather than storing a value.
            j.put("time", time)
            j.put("packageName", pname)
            j.put("downloads", 0)
            j.put("downloadUrl", "https://play.google.com/store/apps/details?id=$pname")
            j.put("tags", JSONArray())
            j.toPlayTheme()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @Throws(IOException::class)
    fun readAssetFile(am: AssetManager): String {
        // Appends a newline after every line, so a non-empty result always ends with one; an
        // IOException from open or readLine propagates to the caller.
        val input = am.open("theme.json")
        val b = StringBuilder()
        val reader = BufferedReader(InputStreamReader(input))
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            b.append(line).append('\n')
        }
        reader.close()
        return b.toString()
    }

    /**
     * Returns true only when theme.json exists and parses as a JSON object; a null pname throws at
     * !! and is reported as false.
     */
    fun isPackageCMMTheme(c: Context, pname: String?): Boolean {
        return try {
            val pm = c.getPackageManager()
            val res = pm.getResourcesForApplication(pname!!)
            val am = res.assets
            val themeJson = readAssetFile(am)
            JSONObject(themeJson)
            true
        } catch (e: Exception) {
            false
        }
    }

}
