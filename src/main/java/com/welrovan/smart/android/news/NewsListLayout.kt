/*
 * Shows a swipe-to-refresh news feed in a RecyclerView backed by a FeedViewModelX shared across
 * the activity, and styles the cards and search bar from a stored color mode. create() must run
 * first. It builds the adapter with callbacks into the view model, obtains the view model, and
 * starts collecting uiState once the view model's init callback fires, which pushes loading,
 * loaded and error states into the adapter. Scroll listeners hide the game fab and banner past 75
 * dp, request more items near the end, report visible items, and sometimes start a looping zoom on
 * one visible image. onShow, onHide and destroy track visibility by re-initializing, reloading or
 * refreshing ads and by stopping the zoom.
 */
package com.welrovan.smart.android.news

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welrovan.smart.android.core.utils.ThemeColors
import com.welrovan.smart.android.news.adapter.NewsItemBackgroundDecoration
import com.welrovan.smart.android.news.adapter.RVNewsAdapter
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.vm.FeedViewModelX
import com.cyratra.android.TBLPublisherInfo
import com.cyratra.android.Taboola

import kotlin.random.Random
import kotlinx.coroutines.launch
import me.crosswall.lib.coverflow.core.Utils

class NewsListLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseNewsLayout(context, attrs, defStyleAttr) {

    /**
     * This block must stay above the findViewById properties, because Kotlin runs init blocks and
     * property initializers top to bottom, so the child views exist only after this inflation.
     */
    init {
        inflate(context, R.layout.layout_news_list, this)
    }

    val recyclerView: RecyclerView = findViewById(R.id.rv_news)
    var btnFab : FloatingActionButton = findViewById(R.id.fab_to_game)
    var imgBanner : FloatingActionImage = findViewById(R.id.fab_gamezop_banner)
    val refreshLayout: SwipeRefreshLayout = findViewById(R.id.swipe_refresh)

    /**
     * Applies the given params to the game fab and makes it visible, and does nothing if the
     * layout has no such view.
     */
    override fun setGameFabLayoutParam(lp: FrameLayout.LayoutParams) {
        findViewById<View>(R.id.fab_to_game)?.let {
            it.layoutParams = lp
            it.visibility = View.VISIBLE
        }
    }

    override fun hideGameFabBanner() {
        findViewById<View>(R.id.fab_gamezop_banner)?.visibility = View.GONE
    }

    /**
     * Stays null until create() builds it, so every later use goes through a safe call.
     */
    var adapter: RVNewsAdapter? = null
    /**
     * Assigned only in create(), so callbacks that may fire earlier check isInitialized first.
     */
    lateinit var viewModel: FeedViewModelX
    /**
     * Mirrors uiState.loading, and together with feedLoaded it blocks loadMoreData while a load is
     * running.
     */
    var isLoading = false
    /**
     * Becomes true on the first state that carries items, and create()'s init callback resets it
     * to false when the feed is not new.
     */
    var feedLoaded = false
    var showAds = false
    /**
     * Set once a view model init callback reports isNew, and onShow and onShowDelayed use it to
     * choose between init and reload.
     */
    private var feedInitialized = false

    /**
     * Zooms a view to 1.2x over 6 s and back to 1x over 6 s, so one cycle takes 12 s, and each end
     * action re-posts this runnable in the other direction until cancel() is called.
     */
    class ScaleLoopRunnable(
        private val view: View,
        private val handler: Handler
    ) : Runnable {
        private var growing = true
        private var canceled = false

        override fun run() {
            // An end action can still post this runnable after cancel(), and this check stops the
            // loop there.
            if (canceled) return

            if (growing) {
                view.animate().scaleX(1.2f).scaleY(1.2f)
                    .setDuration(6000)
                    .withEndAction {
                        // The direction flips before re-posting, so the next run reverses the
                        // zoom.
                        growing = false
                        handler.post(this)
                    }
                    .start()
            } else {
                view.animate().scaleX(1f).scaleY(1f)
                    .setDuration(6000)
                    .withEndAction {
                        growing = true
                        handler.post(this)
                    }
                    .start()
            }
        }

        /**
         * Sets the flag, drops any pending post, and starts a 200 ms animation on the same scale
         * properties that returns the view to 1x.
         */
        fun cancel() {
            canceled = true
            handler.removeCallbacks(this)
            // Animate back to normal scale
            view.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
        }
    }


    /**
     * True between onShow and onHide, and updateVisible reports items only while it is set.
     */
    private var visibleContent = false
    /**
     * Holds the adapter position whose image is zooming, or -1 when nothing is.
     */
    var animatedIndex = -1
    var animationRunnable: ScaleLoopRunnable? = null
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    override fun create(ac: Activity, listener: IOnNewsLayoutListener){

        // On API 25 (N_MR1) and later the mode is read from the "wallpaper" prefs with 0 as the
        // default, and older devices always use mode 1.
        RVNewsAdapter.colorMode = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val sp = ac.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
            sp.getInt("color_mode", 0)
        } else{
            1
        }
        RVNewsAdapter.colorScheme = ThemeColors.loadScheme(ac, RVNewsAdapter.colorMode, listener.isDark(), listener.getColor())

        // Kept in a local so that modeUpdate can recolor the same decoration instance when the
        // theme changes.
        val itemDecoration = NewsItemBackgroundDecoration(ac.resources.displayMetrics.density, RVNewsAdapter.colorScheme.cardBg, RVNewsAdapter.colorScheme.cardBgShadow)
        // The callbacks are, in order, item bind, language change, report (load the reasons, then
        // show the dialog), reload (spinner plus loadInitial), and modeUpdate, which returns the
        // new scheme.
        adapter = RVNewsAdapter(ac, listener.adUnitId(),
            RVNewsAdapter.colorScheme, {
                if (::viewModel.isInitialized) {
                    viewModel.onNewsBind(it)
                }
            }, {
                if (::viewModel.isInitialized) {
                    viewModel.changeLanguage(ac, it)
                }
            }, { news ->
                viewModel.loadReasons(ac, { reasons ->
                    showReportDialog(ac, news, reasons)
                })
            }, {
                refreshLayout.isRefreshing = true
                viewModel.loadInitial(ac)
            }, modeUpdate = { themeId ->
                RVNewsAdapter.colorMode = themeId
                val sp = ac.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
                sp.edit {
                    // Saving the mode lets the next create() read the same value back from prefs.
                    putInt("color_mode", RVNewsAdapter.colorMode)
                }
                RVNewsAdapter.colorScheme =
                    ThemeColors.loadScheme(ac, RVNewsAdapter.colorMode, listener.isDark(), listener.getColor())

                itemDecoration.updateColor(
                    RVNewsAdapter.colorScheme.cardBg,
                    RVNewsAdapter.colorScheme.cardBgShadow
                )

                if(ac is FragmentActivity) {
                    // The holder rebuild is posted to run later on the UI thread instead of inside
                    // the adapter callback.
                    recyclerView.post {
                        recyclerView.invalidate()
                        adapter?.recreateAllHolders(recyclerView)
                    }
                }
                updateSearchBar()
                RVNewsAdapter.colorScheme
            })

        (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = adapter

        // The view model is fetched only once per view, and because it is scoped to the activity,
        // every view in that activity gets the same instance.
        if(!::viewModel.isInitialized) {
            viewModel = ViewModelProvider(ac as FragmentActivity).get(FeedViewModelX::class.java)
            viewModel.init(ac) { isNew, locale, feedMode ->
                adapter?.setFeedMode(feedMode, locale)
                // If the feed is new, it is only marked initialized. Otherwise the list is cleared
                // and feedLoaded is reset, so paging waits for fresh data.
                if (isNew) {
                    feedInitialized = true
                } else {
                    feedLoaded = false
                    adapter?.empty()
                    recyclerView.invalidateItemDecorations()
                }
                // Collection starts only after init reports back, so no state is observed before
                // the feed mode is set.
                startObserve(ac)
            }
        }

        // move to game fab button
        btnFab.setImageResource(R.drawable.ic_mt_game)
        btnFab.setOnClickListener {
            listener.onSwithToGameClicked()
        }

        updateSearchBar()

        findViewById<View>(R.id.mt_searchbar).setOnClickListener {
            listener.onSearchClicked()
        }

        // 75 dp in pixels, the scroll offset past which the fab and banner hide.
        val fabHideLimit = Utils.dpToPx(ac.resources, 75)
        // If the layout manager is not a LinearLayoutManager, this is null and visibility
        // reporting, image zoom and paging are all skipped.
        val llm = recyclerView.layoutManager as? LinearLayoutManager

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                // Drag events are ignored, so only SETTLING and IDLE go on.
                if(RecyclerView.SCROLL_STATE_DRAGGING == newState)
                    return

                println("scroll newState=> $newState ")

                val lm = llm ?: return
                updateVisible(lm)

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Idle: occasionally pick a visible news image to animate
                    if(Random.nextInt(5) != 2)
                        return

                    val first = lm.findFirstCompletelyVisibleItemPosition()
                    // Returns when no item is fully visible (-1) or when the top item 0 is fully
                    // visible.
                    if (first < 1 )
                        return

                    val last = lm.findLastCompletelyVisibleItemPosition()

                    // The adapter picks a news position within first..last, and null means none
                    // qualifies.
                    val nextIndex = adapter?.getVisibleNewsPosition(first, last)?: return

                    // If the same item is picked again, its running loop is left untouched.
                    if (animatedIndex == nextIndex) {
                        return
                    }

                    animationRunnable?.cancel()  // cancel previous runnable

                    val child = lm.findViewByPosition(nextIndex) ?: return
                    val img = child.findViewById<View>(R.id.imageViewNews) ?: return

                    // Recorded only after the child and its image are found, so a failed lookup
                    // leaves the index unchanged.
                    animatedIndex = nextIndex

                    animationRunnable = ScaleLoopRunnable(img, handler).also {
                        handler.post(it)
                    }

                } else {
                    // Settling: clear and cancel animation
                    animatedIndex = -1
                    // Settling after a fling stops the zoom and clears the index, so the next idle
                    // stop can pick any item.
                    animationRunnable?.cancel()
                    animationRunnable = null
                }
            }

            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)

                // For example, with a 150 px limit an offset of 200 hides both views and an offset
                // of 100 shows them again.
                val scrolledOffset = rv.computeVerticalScrollOffset()

                if (scrolledOffset > fabHideLimit) {
                    btnFab.hide(true)
                    imgBanner.hide(true)
                } else {
                    btnFab.show(true)
                    imgBanner.show(true)
                }
                val lm = llm ?: return
                val totalItem = lm.itemCount
                // The +3 gives a lookahead. With 20 items and item 17 last visible, 20 <= 20
                // triggers a load.
                val lastVisibleItem = lm.findLastVisibleItemPosition() + 3

                if (feedLoaded && !isLoading) {
                    if (totalItem <= lastVisibleItem) {
                        // The load is posted, so it runs after this scroll callback instead of
                        // inside it.
                        rv.post { viewModel.loadMoreData(ac) }
                    }
                }
            }
        })

        // Shows the spinner right away, and startObserve clears it when a non-loading state
        // arrives.
        refreshLayout.setOnRefreshListener {//for swipe refresh to load new data
            refreshLayout.isRefreshing = true
            viewModel.loadInitial(ac)
        }

        // The initial ad flag, which onShow overwrites with its own argument.
        showAds = !listener.isProInstalled()
    }

    /**
     * Tints the search icons, hint and divider from the current scheme. White cards use the
     * rounded drawable, and any other card color gets a generated shadowed background.
     */
    private fun updateSearchBar() {
        val searchbar = findViewById<View>(R.id.mt_searchbar)

        val scheme = RVNewsAdapter.colorScheme

        val background = scheme.cardBg
        searchbar.findViewById<ImageView>(R.id.ic_mt_search).setColorFilter(scheme.icon, PorterDuff.Mode.SRC_ATOP)
        searchbar.findViewById<ImageView>(R.id.ic_mt_arrow).setColorFilter(scheme.icon, PorterDuff.Mode.SRC_ATOP)
        searchbar.findViewById<TextView>(R.id.tv_mt_search_hint).setTextColor(scheme.time)
        searchbar.findViewById<View>(R.id.div_mt_search).setBackgroundColor(scheme.time)
        if(background != Color.WHITE)
            searchbar.background = TrendingLayout.generateBackgroundWithShadow(searchbar.context, background, 18)
        else
            searchbar.setBackgroundResource(R.drawable.rounded_search_bg)
    }

    /**
     * Reports items only when the view model has Taboola content and the view is shown, and skips
     * -1 positions and empty ranges.
     */
    fun updateVisible(lm : LinearLayoutManager) {

        if(!(isTaboola() && visibleContent))
            return

        val first = lm.findFirstCompletelyVisibleItemPosition()
        val last = lm.findLastCompletelyVisibleItemPosition()

        if(first < 0 || last < 0)
            return

        val unitList = adapter?.getVisibleBetween(first, last)?: return

        if(unitList.isEmpty())
            return

        viewModel.updateVisible(unitList)
    }

    private fun startObserve(
        ac: FragmentActivity
    ) {
        // The activity's lifecycleScope cancels this collector when the activity is destroyed.
        ac.lifecycleScope.launch {
            viewModel.uiState.collect { state ->
                isLoading = state.loading
                // While loading, the partial list is submitted with loading true. The refresh
                // spinner is left running until a non-loading state arrives.
                if(isLoading) {
                    adapter?.submitList(state.newsList, state.tblList, loading = true, isError = false)
                    recyclerView.invalidateItemDecorations()
                    return@collect
                } else {
                    refreshLayout.isRefreshing = false
                }
                // Either list counts, so a state with only Taboola items still marks the feed as
                // loaded.
                val hasData = state.newsList.isNotEmpty() || state.tblList.isNotEmpty()
                if(!feedLoaded && hasData){
                    feedLoaded  = true
                }
                // Visibility is reported before the new list is submitted, so the positions refer
                // to the list already on screen.
                if(hasData) {
                    recyclerView.layoutManager?.let {
                        updateVisible(it as LinearLayoutManager)
                    }
                    adapter?.submitList(state.newsList, state.tblList, loading = false, isError = false)
                    recyclerView.invalidateItemDecorations()

                    adapter?.update(showAds)
                } else if(state.errorMessage != null) {
                    adapter?.empty()
                    recyclerView.invalidateItemDecorations()
                }
            }
        }
    }

    /**
     * Re-runs init only when the view model exists but no init has reported a new feed. Unlike
     * create(), it does not reset feedLoaded or start a collector.
     */
    override fun onShowDelayed(runnable: Runnable) {
        if (::viewModel.isInitialized && !feedInitialized) {
            val activity = context as? FragmentActivity ?: return
            viewModel.init(activity) { isNew, locale, feedMode ->
                adapter?.setFeedMode(feedMode, locale)
                if (isNew) {
                    feedInitialized = true
                } else {
                    adapter?.empty()
                }
            }
        }
    }

    override fun isTaboola() : Boolean{
        return if (::viewModel.isInitialized) viewModel.hasTaboolaContent() else false
    }

    /**
     * With a loaded feed, a session reset re-inits and reloads the feed, and otherwise only the
     * ads are refreshed. With an initialized but unloaded feed it reloads, and with an
     * uninitialized feed it inits and reloads if new. The runnable runs after any branch.
     */
    override fun onShow(showAds: Boolean, runnable: Runnable) :  Boolean {
        this.showAds = showAds

        visibleContent = true

        // If the context is not a FragmentActivity, this returns false without running the
        // runnable.
        val activity = context as? FragmentActivity ?: return false
        if (::viewModel.isInitialized) {
            if (feedInitialized) {
                if(feedLoaded) {
                    if(viewModel.resetSession(context)) {
                        viewModel.init(activity) { isNew, locale, feedMode ->
                            adapter?.setFeedMode(feedMode, locale)
                            if (isNew) {
                                feedInitialized = true
                                viewModel.reload(context)
                            } else {
                                adapter?.empty()
                            }
                        }
                    } else {
                        adapter?.update(showAds)
                    }
                } else {
                    viewModel.reload(context)
                }
                // Every show of an initialized feed scrolls the list back to the top.
                recyclerView.smoothScrollToPosition(0)
            } else {
                viewModel.init(activity) { isNew, locale, feedMode ->
                    adapter?.setFeedMode(feedMode, locale)

                    if (isNew) {
                        feedInitialized = true
                        viewModel.reload(context)
                    } else {
                        adapter?.empty()
                    }
                }
            }
            runnable.run()
            return true
        }
        // Reached when create() has not set the view model yet.
        runnable.run()
        return false
    }

    /**
     * Stops the zoom and notifies the adapter and view model. This reads viewModel without a
     * check, so create() must have run first.
     */
    override fun onHide() {
        visibleContent = false
        animatedIndex = -1

        animationRunnable?.cancel()
        animationRunnable = null

        adapter?.onHide()

        viewModel.onHide(context)
    }

    /**
     * Cancels the zoom and releases the adapter's resources, and the view model is left alone.
     */
    override fun destroy() {
        print("destroy called")
        visibleContent = false
        animationRunnable?.cancel()
        adapter?.onDestroy()
    }

    /**
     * Builds one radio button per reason with the reason id in its tag, and on submit reports the
     * news with that id and the typed text, which may be empty.
     */
    private fun showReportDialog(ac: Activity, news: News, reasons: List<ReasonModel>) {
        val builder = AlertDialog.Builder(ac)
        val view = ac.layoutInflater.inflate(R.layout.alert_report_news, null)

        val radioGroup = view.findViewById<RadioGroup>(R.id.dialog_radio_group)
        val input = view.findViewById<EditText>(R.id.dialog_input)

        reasons.forEach { reason ->
            RadioButton(ac).apply {
                // Generated ids keep each button unique, so checkedRadioButtonId can be mapped
                // back to it with findViewById.
                id = View.generateViewId()
                text = reason.name
                tag = reason.id
                radioGroup.addView(this)
            }
        }

        builder.setView(view)
            .setPositiveButton(R.string.dy_btn_submit) { dialog, _ ->
                val selectedId = radioGroup.checkedRadioButtonId
                val inputString = input.text.toString()
                // -1 means no reason was chosen, and then the dialog closes without reporting.
                if (selectedId != -1) {
                    val radioButton = view.findViewById<RadioButton>(selectedId)
                    val reasonId = radioButton.tag as? Int
                    if (reasonId != null) {
                        viewModel.reportNews(ac, news, reasonId, inputString)
                    }
                }
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .create()
            .show()
    }

    companion object {
        /**
         * A static entry point that Java callers can use without the companion, and it initializes
         * the Taboola SDK with publisher info.
         */
        @JvmStatic fun initTaboola() {
            Taboola.init(TBLPublisherInfo("YOUR_TABOOLA_PUBLISHER_ID"))
        }
    }
}
