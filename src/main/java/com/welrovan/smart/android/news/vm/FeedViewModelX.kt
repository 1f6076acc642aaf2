/*
 * Runs a news feed that mixes CMM stories from NewsApiRepository with items from TblRepository,
 * and publishes both lists, the loading flag and the error text through one StateFlow. init must
 * run first: it loads NewsFeedConfig, picks the language and NewsFeedMode, and starts
 * TblRepository. After that, loadInitial, loadMoreData, changeLanguage and resetSession all lead
 * to reloadContents or loadNewsPage, which finish in updateLists. These paths share the mutable
 * fields newsPage, canLoadMoreNews, resetTaboola and currentMode. For each TblRepository item, the
 * view reports binds and visibility, and a beacon is sent once the item has stayed visible for a
 * second; reported stories are kept in SharedPreferences and filtered out.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.FeedLanguage
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.NewsFeedConfig
import com.welrovan.smart.android.news.model.NewsFeedMode
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.tbl.api.TblRepository
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.utils.getLang
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedViewModelX : ViewModel() {

    private val _uiState = MutableStateFlow(NewsUiState())
    val uiState: StateFlow<NewsUiState> = _uiState.asStateFlow()

    /**
     * Next page index passed to NewsApiRepository.loadNews. It goes up after each successful
     * network load, is reset to 0 to restart, and is recomputed from the cache size when cached
     * stories are used.
     */
    private var newsPage = 0
    private var itemsTotal = 0
    /**
     * Gate for loadMoreData. It takes the page's hasMore, and is cleared on a load failure or when
     * the mode has no CMM part.
     */
    private var canLoadMoreNews = false
    /**
     * Holds only the part before any underscore, and is used as the API language, the cache key
     * and the suffix of the timestamp preference key.
     */
    private var languageCode = ""

    private var currentMode: NewsFeedMode = NewsFeedMode.None
    /**
     * When true, the next reloadContents asks TblRepository for a fresh batch sized to the full
     * requirement instead of topping up the current list; that call clears it again.
     */
    private var resetTaboola = true

    // Beacon state per visibility key: -1 = bound but not sent, 0 = sending, otherwise the response code
    private val links =
        java.util.Collections.synchronizedMap(mutableMapOf<String, Int>())

    // Uptime at which an item was first seen as visible
    private val visibleTimestamps =
        java.util.Collections.synchronizedMap(mutableMapOf<String, Long>())

    /**
     * Ids of reported stories, mirrored to the "blacklisted_news" preference and dropped from
     * newsList in updateLists.
     */
    private val blacklistedReportedNews = mutableSetOf<String>()
    private var reasons = mutableListOf<ReasonModel>()

    /**
     * TblRepository items per 10 CMM stories in Both mode. It also selects the mode: 0 turns
     * TblRepository off when CMM exists, and 20 or more turns CMM off.
     */
    private var ratio = 3

    private var taboolaLanguagesMap = mapOf<String, String>()

    private var feedLanguagesMap = mapOf<String, String>()

    /**
     * At most one delayed beacon job per visibility key. A job is cancelled when its item leaves
     * view or the feed is hidden.
     */
    private val beaconJobs =
        java.util.Collections.synchronizedMap(mutableMapOf<String, Job>())


    /**
     * On failure, loading is cleared and the exception message is stored; the callback is then not
     * called. available is false only when no language code could be chosen.
     */
    fun init(
        context: Activity,
        callback: (available: Boolean, languageId: String, mode: NewsFeedMode) -> Unit,
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true) }
            try {
                val systemLang = context.getLang()
                languageCode = normalizeLanguageCode(systemLang)

                withContext(Dispatchers.IO) {
                    prepareLanguages(context)
                }

                ratio = NewsFeedConfig.feedData?.tblRatio ?: 3


                feedLanguagesMap = NewsFeedConfig.getCMMLanguages().map { it.code to it.name }.toMap()

                val tblLanguagesList: List<FeedLanguage> = NewsFeedConfig.getTaboolaLanguages()

                // Example: with ratio 25, CMM is off whatever languages exist; with ratio 0 and
                // CMM languages, CMM stays on.
                val hasCmm = ratio < 20 && feedLanguagesMap.isNotEmpty()

                // If CMM is on and the device language has no CMM feed, the first CMM language
                // wins, so that TblRepository is matched against the same code below.
                if (hasCmm && !feedLanguagesMap.containsKey(languageCode)) {
                    languageCode = feedLanguagesMap.keys.firstOrNull() ?: ""
                }

                // Falls back to the first TblRepository language, so any non-empty list yields a
                // language even without a match.
                val language = tblLanguagesList.firstOrNull { it.code == languageCode }
                    ?: tblLanguagesList.firstOrNull()

                // With CMM present, ratio 0 gives CMMOnly; without CMM, TblRepository is used
                // whenever a language was found.
                val hasTaboola = language != null && (!hasCmm || ratio > 0)

                if (hasTaboola) {
                    taboolaLanguagesMap = tblLanguagesList.map { it.code to it.name }.toMap()
                }

                currentMode = when {
                    hasCmm && hasTaboola -> NewsFeedMode.Both(ratio, NewsFeedConfig.getCMMLanguages())
                    hasCmm -> NewsFeedMode.CMMOnly(NewsFeedConfig.getCMMLanguages())
                    hasTaboola -> NewsFeedMode.TaboolaOnly(tblLanguagesList)
                    else -> NewsFeedMode.None
                }

                if (hasTaboola || hasCmm) {
                    withContext(Dispatchers.IO) {
                        applyModes(hasTaboola, context, language, hasCmm)
                    }
                }

                if (hasCmm) loadBlacklistedFromSharedPrefs(context)

                // Runs on the main dispatcher of viewModelScope, after TblRepository has been
                // started on IO.
                callback(languageCode.isNotEmpty(), languageCode, currentMode)
                _uiState.update { it.copy(loading = false, errorMessage = null) }
            } catch (e: Exception) {
                _uiState.update { it.copy(loading = false, errorMessage = e.message) }
                e.printStackTrace()
            }
        }
    }

    /**
     * loading is cleared first because loadInitial returns early while it is true.
     */
    fun reload(context: Context) {
        _uiState.update { it.copy(loading = false) }
        loadInitial(context)
    }

    /**
     * Restarts from page 0 and empties both lists. links is cleared so every item's beacon state
     * starts over. TblRepository is reset only if it was started, and resetTaboola then forces a
     * fresh batch.
     */
    fun loadInitial(context: Context) {
        if (_uiState.value.loading) return

        newsPage = 0
        itemsTotal = 10
        canLoadMoreNews = true
        if (TblRepository.initialized) {
            TblRepository.reset()
            resetTaboola = true
        }
        links.clear()
        _uiState.update {
            it.copy(
                newsList = emptyList(),
                tblList = emptyList(),
                loading = true,
                errorMessage = null
            )
        }
        loadNews(context)
    }

    /**
     * Ignored while a load is running or after the last page reported no more stories.
     */
    fun loadMoreData(context: Context) {
        if (!_uiState.value.loading && canLoadMoreNews) loadNews(context)
    }

    /**
     * Cache rule: if page 0 for this language was fetched less than 600000 ms ago, cached stories
     * are used and the network is tried only if the cache is empty; otherwise the network is tried
     * from page 0, with the cache as fallback. For TblRepository, Both mode with ratio 3 and 25
     * stories needs 3*(25/10)=6 items, and TaboolaOnly needs 10. Each request is capped at 20, and
     * the returned list becomes tblList.
     */
    private suspend fun reloadContents(context: Context) {
        val hasCmm = currentMode is NewsFeedMode.Both || currentMode is NewsFeedMode.CMMOnly

        val cmmList: List<News> = if (hasCmm) {
            val lastSync = loadLanguageTimestamp(context, languageCode)
            if (System.currentTimeMillis() - lastSync < 10 * 60 * 1000L) {
                var cmm = withContext(Dispatchers.IO) { loadCmmNewsCached(context) }
                if (cmm.isEmpty()) {
                    newsPage = 0
                    cmm = loadCmmNews(context)
                }
                cmm
            } else {
                newsPage = 0
                var cmm = loadCmmNews(context)
                if (cmm.isEmpty()) {
                    cmm = withContext(Dispatchers.IO) { loadCmmNewsFallback(context) }
                }
                cmm
            }
        } else emptyList()

        val hasTaboola = currentMode is NewsFeedMode.Both || currentMode is NewsFeedMode.TaboolaOnly
        val tblList = if (hasTaboola) {
            val requiredCount = if (currentMode is NewsFeedMode.Both) ratio * (cmmList.size / 10) else 10
            if (!resetTaboola) {
                val current = _uiState.value.tblList
                val needed = requiredCount - current.size
                if (needed > 0) loadTaboolaItemsOnly(context, minOf(20, needed)) else current
            } else {
                resetTaboola = false
                loadTaboolaItemsOnly(context, minOf(20, requiredCount))
            }
        } else emptyList()

        updateLists(cmmList, tblList)
    }

    /**
     * languageCode is set before the coroutine starts, so a repeated call with the same code
     * returns at once. If the new code has no TblRepository language, TblRepository keeps its
     * current one and resetTaboola is not touched.
     */
    fun changeLanguage(context: Activity, lang: String) {
        val newLang = normalizeLanguageCode(lang)
        if (newLang == languageCode) return
        languageCode = newLang

        viewModelScope.launch {
            _uiState.update { it.copy(newsList = emptyList(), tblList = emptyList(), loading = true) }

            val hasTaboola = currentMode is NewsFeedMode.Both || currentMode is NewsFeedMode.TaboolaOnly
            if (hasTaboola) {
                val lang =
                    NewsFeedConfig.getTaboolaLanguages().firstOrNull { it.code == newLang }
                if (lang != null) {
                    resetTaboola = true
                    withContext(Dispatchers.IO) { changeTaboolaLanguage(context, lang) }
                }
            }

            newsPage = 0
            reloadContents(context)
        }
    }

    /**
     * Returns true without reloading when NewsFeedConfig reports an update, with loading cleared
     * so that a later loadInitial is not blocked. Otherwise it resets TblRepository if started,
     * reloads in place and returns false.
     */
    fun resetSession(context: Context): Boolean {
        resetTaboola = true
        links.clear()

        if (NewsFeedConfig.shouldUpdate()) {
            _uiState.update { it.copy(loading = false) }
            return true
        } else {
            viewModelScope.launch {
                if (TblRepository.initialized) TblRepository.reset()
                reloadContents(context)
            }
            return false
        }
    }

    /**
     * Setting loading makes loadInitial and loadMoreData return early until reload or a finished
     * reloadContents clears it. Pending beacons are cancelled so that hidden items are not counted
     * as seen.
     */
    fun onHide(context: Context) {
        _uiState.update { it.copy(newsList = emptyList(), tblList = emptyList(), loading = true) }
        itemsTotal = 10 * newsPage

        cancelAllPendingBeacons()
    }

    private fun loadNews(context: Context, resetLoading: Boolean = true) {
        viewModelScope.launch {
            loadNewsPage(resetLoading, context)
        }
    }

    /**
     * Duplicates are removed first by id and then by heading, each time keeping the first
     * occurrence; reported ids are then dropped.
     */
    private suspend fun updateLists(newNews: List<News>, newTbl: List<NewsTbl>) {
        withContext(Dispatchers.Main) {
            _uiState.update {
                it.copy(
                    newsList = newNews.distinctBy { it.id }.distinctBy { it.heading}.
                    filter { !isNewsBlacklisted(it.id) },
                    tblList = newTbl,
                    loading = false
                )
            }
        }
    }

    private suspend fun loadTaboolaItemsOnly(context: Context, count: Int): List<NewsTbl> {
        return withContext(Dispatchers.IO) { loadTaboolaItemsInIo(context, count) }
    }

    private suspend fun loadCmmNews(context: Context): List<News> {
        return withContext(Dispatchers.IO) { loadCmmNewsInIo(context) }
    }

    /**
     * The key is set to 0 before launching, so updateVisible and updateVisibleOld, which act only
     * on -1, cannot send it twice. A 200..204 reply replaces the matching item with a marked copy,
     * which later binds and visibility passes skip. Any other code is stored, and the key never
     * returns to -1. After an exception the key stays at 0.
     */
    private fun sendBeacon(newsTbl: NewsTbl) {
        val beaconUrl = newsTbl.visible


        links[beaconUrl] = 0

        viewModelScope.launch {

            try {
                val code = TblRepository.sendBeacon(beaconUrl)
                links[beaconUrl] = code


                log("Sent Beacon " +newsTbl.data.rawId + " " +code + " at " + SystemClock.uptimeMillis())

                if (code in 200..204) {
                    _uiState.update { state ->
                        val newList = state.tblList.toMutableList()
                        val index = newList.indexOfFirst { it.data.id == newsTbl.data.id }
                        if (index != -1) newList[index] = newsTbl.copy(marked = true)

                        state.copy(
                            tblList = newList
                        )
                    }
                }


            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }

    }



    /**
     * Sends at once for every listed item whose key is bound but not sent, with no visibility
     * delay.
     */
    fun updateVisibleOld(items: List<NewsTbl>) {
        items.forEach { newsTbl ->
            val beaconUrl = newsTbl.visible
            if(!links.containsKey(beaconUrl)) return@forEach
            val isLinked = links[beaconUrl] == -1

            if (isLinked)  sendBeacon(newsTbl)
        }
    }

    /**
     * A key must be registered here as -1 before updateVisible will schedule it. Marked items and
     * keys already present are ignored, so sent or failed beacons are not reset.
     */
    fun onNewsBind(newsTbl: NewsTbl) {
        if (newsTbl.marked) return
        val beaconUrl = newsTbl.visible
        if(links.containsKey(beaconUrl)) return

        links[beaconUrl] = -1
    }

    /**
     * Called with the items now on screen. Example: an item first reported at 5000 ms fires at
     * 6000 ms. If a call at 5600 ms leaves it out, its timestamp and job are dropped; if it shows
     * again at 5800 ms, the one-second count restarts from there.
     */
    fun updateVisible(allItems: List<NewsTbl> ) {
        val now = SystemClock.uptimeMillis()

        val unmarkedItems = allItems.filter { !it.marked  }
        val currentVisibleIds = unmarkedItems.map { it.visible }.toSet()
        log("updateVisible-> " + unmarkedItems.joinToString (separator = "##\t"){ it.data.rawId+it.visible.hashCode()})

        unmarkedItems.forEach { newsTbl ->
            val beaconUrl = newsTbl.visible
            if (links[beaconUrl] != -1  || beaconJobs.containsKey(beaconUrl)) return@forEach

            // getOrPut keeps the earliest time across calls, so repeated calls while the item
            // stays visible do not push the deadline back.
            val firstSeen = visibleTimestamps.getOrPut(beaconUrl) { now }

            // Send the beacon only if the item stayed visible for a full second
            val job = viewModelScope.launch {
                delay(1000)

                // Stops if the timestamp was removed or replaced after this job was scheduled.
                if (visibleTimestamps[beaconUrl] != firstSeen) return@launch

                // Stops if another path has already sent or started sending this beacon.
                if (links[beaconUrl] != -1 ) return@launch

                log("Hit now  " +newsTbl.data.rawId + " in "+(now - firstSeen) + "ms at " + SystemClock.uptimeMillis())

                sendBeacon(newsTbl)

                visibleTimestamps.remove(beaconUrl)
                beaconJobs.remove(beaconUrl)
            }
            log("Scheduled  " +newsTbl.data.rawId + " ," +newsTbl.visible.hashCode() + " in " +(now - firstSeen) + "ms  at "+ now)

            beaconJobs[beaconUrl] = job

        }

        // Any tracked key missing from this call's visible set counts as having left view.
        val timestampsToRemove = visibleTimestamps.keys.filter { beaconUrl ->
            beaconUrl !in currentVisibleIds
        }

        timestampsToRemove.forEach {
            visibleTimestamps.remove(it)
            log("Remove-> " + it.hashCode())
            beaconJobs.remove(it)?.cancel()
        }

    }


    /**
     * links is left as it is, so bound keys still at -1 can be scheduled again when visibility
     * resumes.
     */
    fun cancelAllPendingBeacons() {
        log("cancelAllPendingBeacons " + beaconJobs.size + " "  + visibleTimestamps.values.toList().joinToString (", ")  )
        beaconJobs.values.forEach {  it.cancel() }

        beaconJobs.clear()
        visibleTimestamps.clear()
    }

    /**
     * The whole set is written each time; an id already present causes no write.
     */
    fun addBlacklistedToSharedPrefs(context: Context, newsId: String) {
        if (blacklistedReportedNews.contains(newsId)) return
        blacklistedReportedNews.add(newsId)

        context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
            .edit { putStringSet("blacklisted_news", blacklistedReportedNews) }
    }

    /**
     * Replaces the in-memory set with the stored one; init calls it only when CMM is on.
     */
    fun loadBlacklistedFromSharedPrefs(context: Context) {
        val prefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        blacklistedReportedNews.clear()
        blacklistedReportedNews.addAll(prefs.getStringSet("blacklisted_news", setOf()) ?: setOf())
    }

    fun isNewsBlacklisted(newsId: String): Boolean = blacklistedReportedNews.contains(newsId)

    /**
     * Written only after a page 0 network load, and read by reloadContents for the 10-minute
     * freshness rule.
     */
    fun saveTimestampByLCLastUpdate(context: Context) {
        if (languageCode.isNotEmpty()) {
            val currentTime = System.currentTimeMillis()
            val prefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
            prefs.edit { putLong("lang_timestamp_$languageCode", currentTime) }
        }
    }

    fun loadLanguageTimestamp(context: Context, lang: String): Long {
        val prefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        return prefs.getLong("lang_timestamp_$lang", 0L)
    }


    /**
     * The dialog cannot be cancelled by the user, so the caller has to dismiss it.
     */
    fun showLoader(activity: Activity): AlertDialog {
        val view = activity.layoutInflater.inflate(R.layout.holder_content_loading, null)
        val dialog =
            AlertDialog.Builder(activity).setView(view).setCancelable(false).create()
        dialog.show()
        return dialog
    }


    fun reportNews(activity: Activity, news: News, reasonId: Int, description: String? = null) {
        viewModelScope.launch { sendReport(reasonId, activity, news, description) }
    }

    /**
     * After the first successful load, reasons are served from memory in reversed order. The
     * loader is always dismissed; on failure the callback is not called and only errorMessage is
     * set.
     */
    fun loadReasons(activity: Activity, callback: (List<ReasonModel>) -> Unit = {}) {
        if (reasons.isNotEmpty()) {
            callback(reasons)
            return
        }
        viewModelScope.launch {
            val loader = withContext(Dispatchers.Main) { showLoader(activity) }
            try {
                val list = withContext(Dispatchers.IO) { fetchReasons(activity) }
                reasons = list.reversed().toMutableList()
                callback(reasons)
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message) }
            } finally {
                withContext(Dispatchers.Main) { dismissLoader(loader) }
            }
        }
    }

    private suspend fun prepareLanguages(context: Activity) {
        NewsFeedConfig.loadNewsFeedConfig(context)
    }

    /**
     * Starts TblRepository with the chosen code only when TblRepository is enabled and a language
     * exists.
     */
    private fun applyModes(hasTaboola: Boolean, context: Activity, language: FeedLanguage?, hasCmm: Boolean) {
        if (hasTaboola && language != null) TblRepository.init(language.code)
    }

    private fun changeTaboolaLanguage(context: Activity, lang: FeedLanguage) {
        TblRepository.init(lang.code)
    }

    /**
     * Page 0 loads the list anew; a later page adds the next stories and tops up the SDK items. A
     * failure leaves errorMessage set, which shows the error row when nothing else can be shown.
     */
    private suspend fun loadNewsPage(resetLoading: Boolean, context: Context) {
        if (resetLoading) _uiState.update { it.copy(loading = true, errorMessage = null) }
        val hasCmm = currentMode is NewsFeedMode.Both || currentMode is NewsFeedMode.CMMOnly
        // Page 0 goes through reloadContents. Without CMM there are no further pages, so
        // pagination is switched off.
        if (newsPage == 0 || !hasCmm) {
            if (!hasCmm) canLoadMoreNews = false
            reloadContents(context)
            return
        }
        // Appends the next page to the shown stories and tops up TblRepository items. Example:
        // ratio 3, 30 stories and 5 items gives 9-5=4 more items, capped at 20.
        val news = _uiState.value.newsList + loadCmmNews(context)
        val current = _uiState.value.tblList
        val tbl = if (currentMode is NewsFeedMode.Both) {
            val needed = ratio * (news.size / 10) - current.size
            if (needed > 0) loadTaboolaItemsOnly(context, minOf(20, needed)) else current
        } else current
        updateLists(news, tbl)
    }

    /**
     * newsPage is the number of pages the cache covers, rounded up; for example, 45 cached stories
     * with a page size of 20 give 3, so the next network load continues after them.
     */
    private fun loadCmmNewsCached(context: Context): List<News> {
        val cached = NewsApiRepository.cachedNews(context, languageCode)
        newsPage = (cached.size + NewsApiRepository.PAGE_SIZE - 1) / NewsApiRepository.PAGE_SIZE
        return cached
    }

    private fun loadCmmNewsFallback(context: Context): List<News> = loadCmmNewsCached(context)

    /**
     * On success the page advances, and the timestamp is saved only for page 0. On failure
     * pagination stops and an empty list is returned, which makes reloadContents fall back to the
     * cache.
     */
    private fun loadCmmNewsInIo(context: Context): List<News> {
        return try {
            val page = NewsApiRepository.loadNews(context, languageCode, newsPage)
            if (newsPage == 0) saveTimestampByLCLastUpdate(context)
            newsPage++
            canLoadMoreNews = page.hasMore
            page.news
        } catch (e: Exception) {
            canLoadMoreNews = false
            _uiState.update { it.copy(errorMessage = e.message ?: e.toString()) }
            emptyList()
        }
    }

    /**
     * On failure the current tblList is returned, so the shown items are kept.
     */
    private fun loadTaboolaItemsInIo(context: Context, count: Int): List<NewsTbl> {
        return try {
            TblRepository.loadItems(count)
        } catch (e: Exception) {
            _uiState.update { it.copy(errorMessage = e.message ?: e.toString()) }
            _uiState.value.tblList
        }
    }

    /**
     * Only after the server accepts the report is the id blacklisted and removed from the shown
     * list; a failure sets only errorMessage.
     */
    private suspend fun sendReport(reasonId: Int, activity: Activity, news: News, description: String?) {
        try {
            withContext(Dispatchers.IO) { NewsApiRepository.report(news, reasonId, description) }
            addBlacklistedToSharedPrefs(activity, news.id)
            _uiState.update { state -> state.copy(newsList = state.newsList.filter { it.id != news.id }) }
        } catch (e: Exception) {
            _uiState.update { it.copy(errorMessage = e.message ?: e.toString()) }
        }
    }

    private fun fetchReasons(activity: Activity): List<ReasonModel> = NewsApiRepository.loadReasons(languageCode)

    private fun dismissLoader(loader: AlertDialog) {
        if (loader.isShowing) loader.dismiss()
    }

    /**
     * "pt_BR" becomes "pt"; codes without an underscore, such as "pt-BR", stay unchanged.
     */
    private fun normalizeLanguageCode(code: String): String =
        if ("_" in code) code.split("_").first() else code

    fun hasTaboolaContent(): Boolean = currentMode is NewsFeedMode.TaboolaOnly || currentMode is NewsFeedMode.Both


    fun log(message: String) {
    }

}
