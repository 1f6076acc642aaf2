/*
 * Feeds a RecyclerView with a news list built from AdapterItem rows: a trends header at position
 * 0, article cards, NewsTbl cards mixed in by a feed-mode ratio, an optional AdMob native ad, and
 * loading or empty rows. After construction, the row list is only ever replaced by submitList,
 * which diffs it against the old one; update reloads the ad on a timer and rebuilds through
 * submitList again. Holders read the shared companion colorScheme and colorMode only when they are
 * constructed. A colour change therefore shows only after recreateAllHolders or resetUI forces new
 * holders, using an epoch folded into the view-type numbers. The host calls setFeedMode before
 * lists arrive, update while the feed is shown, and onHide or onDestroy to release the ad.
 */
package com.welrovan.smart.android.news.adapter

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.core.utils.CardColorScheme
import com.welrovan.smart.android.core.utils.ThemeColors
import com.welrovan.smart.android.news.FeedLoader
import com.welrovan.smart.android.news.FullNewsActivity
import com.welrovan.smart.android.news.LanguagesLayout
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.TrendingLayout
import com.welrovan.smart.android.news.model.AdapterItem
import com.welrovan.smart.android.news.model.FeedLanguage
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.NewsFeedMode
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.utils.NativeAdUtils
import com.welrovan.smart.android.news.utils.getLang

import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * The callbacks hand user actions back to the host. onViewTbl fires when an unmarked NewsTbl card
 * is bound, and onFilterTap and modeUpdate go to the language flow on the top card. onReport
 * serves the popup's report item, and onReload the empty row's reload button. sceme becomes the
 * shared colorScheme at construction.
 */
class RVNewsAdapter(
    private val activity: Activity,
    private val adUnitId: String,
    sceme: CardColorScheme,
    private val onViewTbl: (NewsTbl) -> Unit,
    private val onFilterTap: (String) -> Unit,
    private val onReport: (News) -> Unit,
    private val onReload: () -> Unit,
    private val modeUpdate: (Int) -> CardColorScheme
) : RecyclerView.Adapter<RVNewsAdapter.Companion.VH>() {
    /**
     * State here lives in the companion, so it is shared by every adapter instance; the last
     * adapter constructed sets colorScheme for all holders created afterwards.
     */
    companion object {
        open class VH(view: View) : RecyclerView.ViewHolder(view)

        /**
         * Logical view types must stay below 16 to fit the four low bits that BASE_MASK keeps; the
         * highest here is 8.
         */
        const val TYPE_TRENDS = 0
        const val TYPE_CENTER_LOADING = 1
        const val TYPE_EMPTY = 2
        const val TYPE_LOAD_MORE = 3
        const val TYPE_NEWS = 4
        const val TYPE_NEWS_TOP = 5
        const val TYPE_NEWS_TBL = 6
        const val TYPE_NEWS_TBL_FIRST = 7
        const val TYPE_NATIVE_AD = 8        // AdMob native ad

        /**
         * Replaces only the alpha channel, e.g. 0xFF336699 with optAlpha(128) gives 0x80336699.
         */
        fun Int.optAlpha(alpha: Int): Int =
            Color.argb(alpha, Color.red(this), Color.green(this), Color.blue(this))

        /**
         * Read in holder constructors, not in onBind, so changing it leaves existing holders with
         * their old colours.
         */
        var colorScheme: CardColorScheme = ThemeColors.defaultLight()
        var colorMode: Int = 0

        /**
         * Tints the FeedLoader when the view contains one; used for both the centred loader and
         * the load-more footer.
         */
        class LoaderHolder(view: View, color: Int) : VH(view) {
            init {
                val loader: FeedLoader? = view.findViewById(R.id.loader_feed)
                loader?.setColor(color)
            }
        }

        /**
         * Colours the ad's text views from colorScheme on API 23 and up, and below that the
         * layout's own colours stay. The views are looked up without null checks, so the ad layout
         * must contain all four ids.
         */
        class NativeAdHolder(view: View, val activity: Activity) : VH(view) {
            init {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemView.findViewById<TextView>(R.id.native_ad_title).setTextColor(colorScheme.title)
                    itemView.findViewById<TextView>(R.id.native_ad_body).setTextColor(colorScheme.subtitle)
                    itemView.findViewById<TextView>(R.id.sponsored_label).setTextColor(colorScheme.subtitle)
                    itemView.findViewById<TextView>(R.id.native_ad_social_context).setTextColor(colorScheme.time)
                }
            }
        }

        /**
         * Card for a NewsTbl entry, with colours fixed at construction. On API 25 and below only
         * the overflow icon gets a fixed grey and the texts keep their layout colours; above that,
         * all of them come from colorScheme.
         */
        open class NewsTblVH(view: View) : VH(view) {
            private val imageViewNews: ImageView = itemView.findViewById(R.id.imageViewNews)
            private val textViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)
            private val textViewDescription: TextView = itemView.findViewById(R.id.textViewDescription)
            private val textViewPublishedAt: TextView = itemView.findViewById(R.id.textViewPublishedAt)
            private val textViewSource: TextView = itemView.findViewById(R.id.textViewSource)
            private val imageViewSource: ImageView = itemView.findViewById(R.id.imageViewSource)
            val imageViewMore: ImageView = itemView.findViewById(R.id.newsMore)
            private val tvSponsored: TextView? = itemView.findViewById(R.id.tv_sponsored)

            init {
                // The overflow icon here is a share icon, and the source logo is hidden because
                // onBind loads no logo for these entries.
                imageViewMore.setImageResource(R.drawable.dy_menu_share)
                imageViewSource.visibility = View.GONE
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    imageViewMore.setColorFilter(Color.parseColor("#434343"), PorterDuff.Mode.SRC_ATOP)
                } else {
                    imageViewMore.setColorFilter(colorScheme.icon, PorterDuff.Mode.SRC_ATOP)
                    textViewTitle.setTextColor(colorScheme.title)
                    textViewDescription.setTextColor(colorScheme.subtitle)
                    textViewPublishedAt.setTextColor(colorScheme.time)
                    textViewSource.setTextColor(colorScheme.source)
                }
            }

            open fun onBind(newsItem: NewsTbl) {
                textViewTitle.text = newsItem.data.name
                // INVISIBLE rather than GONE keeps the label's space in the layout.
                tvSponsored?.visibility = if (newsItem.isSponsored) View.VISIBLE else View.INVISIBLE
                textViewDescription.text = newsItem.data.description
                textViewPublishedAt.text = ""
                textViewSource.text = newsItem.data.branding.toString()
                // Only the first thumbnail is used, and with none the image view is collapsed.
                // Visibility is reset to VISIBLE on every bind, so a recycled holder that last had
                // no image shows one again.
                var newsVisibility = View.VISIBLE
                val thumbnail = newsItem.data.thumbnail.firstOrNull()
                if (thumbnail != null) {
                    Glide.with(itemView.context).load(thumbnail.url).into(imageViewNews)
                } else {
                    newsVisibility = View.GONE
                }
                imageViewNews.visibility = newsVisibility
            }
        }

        /**
         * Top NewsTbl card, created for position 1 in the feed mode checked in getItemViewType,
         * which adds the language filter row. The filter, its button and the mode row are set up
         * only when more than one language is offered; otherwise the layout defaults stay. code
         * and list are read once here, so later setFeedMode values reach it only through a new
         * holder.
         */
        class NewsTblVHFirst(
            view: View,
            code: String,
            list: List<FeedLanguage>,
            onFilterTap: (String) -> Unit,
            modeUpdate: (Int) -> CardColorScheme
        ) : NewsTblVH(view) {
            private val ibFilter: ImageButton = itemView.findViewById(R.id.ib_filter)
            private val newsFlow: LanguagesLayout = itemView.findViewById(R.id.flow_languages)

            init {
                if (list.size > 1) {
                    newsFlow.visibility = View.VISIBLE
                    val linMode = itemView.findViewById<View>(R.id.lin_mode)
                    // Below API 25 the mode row is removed from the layout entirely; the click
                    // handler later switches it only between VISIBLE and INVISIBLE.
                    linMode.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) View.GONE else View.VISIBLE
                    // create gets the current code and a code-to-name map, and its Boolean result
                    // decides whether the button starts as the close icon. Duplicate codes in list
                    // collapse to the last name, since associate keeps the last pair for a key.
                    val created = newsFlow.create(
                        code, colorScheme, colorMode, linMode,
                        list.associate { it.code to it.name }, onFilterTap, modeUpdate
                    )
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        ibFilter.setColorFilter(Color.parseColor("#434343"), PorterDuff.Mode.SRC_ATOP)
                    } else {
                        ibFilter.setColorFilter(colorScheme.icon, PorterDuff.Mode.SRC_ATOP)
                    }
                    val headline: TextView? = itemView.findViewById(R.id.text_headline)
                    headline?.setTextColor(colorScheme.title)
                    ibFilter.setImageResource(
                        if (created) R.drawable.ic_close_34
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) R.drawable.ic_mt_setting
                        else R.drawable.ic_language
                    )
                    // toggle reports whether the flow is now shown. When shown, the button becomes
                    // the close icon, and the mode row appears only on API 25 and above.
                    ibFilter.setOnClickListener {
                        val shown = newsFlow.toggle()
                        linMode.visibility =
                            if (shown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) View.VISIBLE else View.INVISIBLE
                        ibFilter.setImageResource(
                            if (shown) R.drawable.ic_close_34
                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) R.drawable.ic_mt_setting
                            else R.drawable.ic_language
                        )
                    }
                }
            }
        }

        /**
         * Card for a News entry; like NewsTblVH, its colours are fixed when it is constructed. The
         * RequestOptions are built once per holder and round the source logo's corners by 10 dp
         * converted to pixels.
         */
        open class NewsVH(view: View) : VH(view) {
            private val imageViewNews: ImageView = itemView.findViewById(R.id.imageViewNews)
            private val textViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)
            private val textViewDescription: TextView = itemView.findViewById(R.id.textViewDescription)
            private val textViewPublishedAt: TextView = itemView.findViewById(R.id.textViewPublishedAt)
            private val textViewSource: TextView = itemView.findViewById(R.id.textViewSource)
            private val imageViewSource: ImageView = itemView.findViewById(R.id.imageViewSource)
            val imageViewMore: ImageView = itemView.findViewById(R.id.newsMore)
            private val options: RequestOptions

            init {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    imageViewMore.setColorFilter(Color.parseColor("#434343"), PorterDuff.Mode.SRC_ATOP)
                } else {
                    imageViewMore.setColorFilter(colorScheme.icon, PorterDuff.Mode.SRC_ATOP)
                    textViewTitle.setTextColor(colorScheme.title)
                    textViewDescription.setTextColor(colorScheme.subtitle)
                    textViewPublishedAt.setTextColor(colorScheme.time)
                    textViewSource.setTextColor(colorScheme.source)
                }
                val context = itemView.context
                options = RequestOptions().transform(RoundedCorners(context.dip2px(10f)))
            }

            /**
             * Both images are loaded on every bind. Glide replaces any earlier request on the same
             * target view, so a recycled holder stops loading the previous item's image, and the
             * news image shows the placeholder until it arrives.
             */
            open fun onBind(newsItem: News) {
                textViewTitle.text = newsItem.heading
                textViewDescription.text = newsItem.subHeadline
                textViewPublishedAt.text = "\u25cf ${newsItem.newsTime}"
                textViewSource.text = "${newsItem.sourceName} | ${newsItem.categoryName}"
                Glide.with(itemView.context).load(newsItem.logoUrl).apply(options).into(imageViewSource)
                Glide.with(itemView.context).load(newsItem.imageUrl)
                    .placeholder(R.drawable.news_placeholder).into(imageViewNews)
            }
        }

        /**
         * Top News card at position 1, with the same language filter setup as NewsTblVHFirst. Here
         * the headline is coloured, with its compound drawables tinted, only above API 25, and the
         * button's grey fallback applies up to API 25.
         */
        class NewsVHFirst(
            view: View,
            code: String,
            list: List<FeedLanguage>,
            onFilterTap: (String) -> Unit,
            modeUpdate: (Int) -> CardColorScheme
        ) : NewsVH(view) {
            private val ibFilter: ImageButton = itemView.findViewById(R.id.ib_filter)
            private val newsFlow: LanguagesLayout = itemView.findViewById(R.id.flow_languages)

            init {
                if (list.size > 1) {
                    newsFlow.visibility = View.VISIBLE
                    val linMode = itemView.findViewById<View>(R.id.lin_mode)
                    linMode.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) View.GONE else View.VISIBLE
                    val created = newsFlow.create(
                        code, colorScheme, colorMode, linMode,
                        list.associate { it.code to it.name }, onFilterTap, modeUpdate
                    )
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        ibFilter.setColorFilter(Color.parseColor("#434343"), PorterDuff.Mode.SRC_ATOP)
                    } else {
                        ibFilter.setColorFilter(colorScheme.icon, PorterDuff.Mode.SRC_ATOP)
                        val headline: TextView? = itemView.findViewById(R.id.text_headline)
                        if (headline != null) {
                            headline.setTextColor(colorScheme.title)
                            headline.compoundDrawableTintList = ColorStateList.valueOf(colorScheme.icon)
                        }
                    }
                    ibFilter.setImageResource(
                        if (created) R.drawable.ic_close_34
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) R.drawable.ic_mt_setting
                        else R.drawable.ic_language
                    )
                    ibFilter.setOnClickListener {
                        val shown = newsFlow.toggle()
                        linMode.visibility =
                            if (shown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) View.VISIBLE else View.INVISIBLE
                        ibFilter.setImageResource(
                            if (shown) R.drawable.ic_close_34
                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) R.drawable.ic_mt_setting
                            else R.drawable.ic_language
                        )
                    }
                }
            }

            override fun onBind(newsItem: News) {
                super.onBind(newsItem)
                // Binding a recycled top card closes the language flow, with its mode row and
                // filter icon, so a reused holder does not show it still open.
                if (newsFlow.visibility == View.VISIBLE) {
                    itemView.findViewById<View>(R.id.lin_mode).visibility = View.INVISIBLE
                    ibFilter.setImageResource(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) R.drawable.ic_mt_setting else R.drawable.ic_language)
                }
                // reset runs on every bind, whether or not the flow was visible before.
                newsFlow.reset()
            }
        }

        /**
         * Wraps the trends header, and the inflated root must itself be a TrendingLayout or the
         * cast fails. The layout params replace whatever the inflater set, giving full width and
         * content height.
         */
        class TrendsVH(ac: Activity, itemView: View) : VH(itemView) {
            val view: TrendingLayout = itemView as TrendingLayout

            init {
                view.create(ac, colorScheme.title, true)
                view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            /**
             * Refreshes the trends with the current title colour; update reaches this through
             * notifyItemChanged(0) when it does not load an ad.
             */
            fun onBind() {
                view.update(true, colorScheme.title)
            }

            fun recycle() {
                view.clear()
            }
        }
    }

    /**
     * Row list shown by the adapter. The header is always at index 0, and the list is only ever
     * replaced whole, never edited in place.
     */
    private var items: List<AdapterItem> = listOf()
    private val layoutInflater: LayoutInflater = activity.layoutInflater
    /**
     * Whether a LoadingItem ends the list; it keeps the ad out of the list and makes both
     * visible-range queries return nothing.
     */
    private var loading: Boolean = true
    private var feedMode: NewsFeedMode = NewsFeedMode.None
    var langCode: String
    /**
     * The same instance is put at index 0 of every list built.
     */
    private val header: AdapterItem.HeaderItem = AdapterItem.HeaderItem
    private var isError = false
    /**
     * Current native ad row; null when none has loaded, after a failed load, or after onHide or
     * onDestroy.
     */
    private var adItem: AdapterItem.AdItem? = null
    /**
     * Set once the ad is bound to a NativeAdView; while it is true and the list has more than 20
     * rows, update skips reloading.
     */
    private var adBinded = false
    private var destroyed = false
    /**
     * Uptime in ms of the last ad request; 0 until the first one.
     */
    private var time = 0L
    /**
     * View type = (viewTypeEpoch shl 4) or logical type. Example: epoch 3 with TYPE_NEWS gives 48
     * or 4 = 52, and 52 and 15 gives back 4 in onCreateViewHolder.
     */
    private val BASE_BITS = 4
    private val BASE_MASK = (1 shl BASE_BITS) - 1
    private var viewTypeEpoch = 0

    /**
     * Starts as header plus LoadingItem, so the first layout shows the trends row and the centred
     * loader at position 1. langCode comes from the activity until setFeedMode overrides it.
     */
    init {
        val newItems = mutableListOf<AdapterItem>()
        newItems.add(header) // header always first
        newItems.add(AdapterItem.LoadingItem)
        colorScheme = sceme
        loading = true
        items = newItems.toList()
        setHasStableIds(true)
        langCode = activity.getLang()
    }

    // IDs stay stable, so DiffUtil works and after recreateAllHolders we'll
    // force a full child rebuild with notifyDataSetChanged().
    override fun getItemId(position: Int): Long {
        // Guards an empty list, although every list built here holds at least the header.
        if (items.isEmpty()) return 0L
        return items[position].stableId
    }

    /**
     * Stores the values without notifying. The ratio applies at the next submitList, and the
     * languages and code apply when top-card holders are next created.
     */
    fun setFeedMode(feedMode: NewsFeedMode, lang: String) {
        this.feedMode = feedMode
        this.langCode = lang
    }

    /**
     * Rebuilds as header plus EmptyItem, whose reload button gets wired because isError is passed
     * as true.
     */
    fun empty() {
        submitList(listOf(), listOf(), loading = false, isError = true)
    }

    /**
     * Only the low four bits select the holder, so the epoch never changes which layout is
     * inflated. Top-card holders capture langCode and feedMode.languages at this moment, and an
     * unknown type gets a blank View.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return when (viewType and BASE_MASK) {
            TYPE_TRENDS -> {
                val view = layoutInflater.inflate(R.layout.holder_trending, parent, false)
                TrendsVH(activity, view)
            }

            TYPE_LOAD_MORE -> {
                val view = layoutInflater.inflate(R.layout.holder_content_loading_more, parent, false)
                LoaderHolder(view, colorScheme.source)
            }

            TYPE_CENTER_LOADING -> {
                val view = layoutInflater.inflate(R.layout.holder_content_loading, parent, false)
                LoaderHolder(view, colorScheme.source)
            }

            TYPE_EMPTY -> {
                val view = layoutInflater.inflate(R.layout.holder_content_empty, parent, false)
                VH(view)
            }

            TYPE_NEWS -> {
                val view = layoutInflater.inflate(R.layout.holder_content_news_ct, parent, false)
                NewsVH(view)
            }

            TYPE_NEWS_TOP -> {
                val view = layoutInflater.inflate(R.layout.holder_content_news_first_ct, parent, false)
                NewsVHFirst(view, langCode, feedMode.languages, onFilterTap, modeUpdate)

            }

            TYPE_NEWS_TBL -> {
                val view = layoutInflater.inflate(R.layout.holder_content_news_tb, parent, false)
                NewsTblVH(view)
            }

            TYPE_NATIVE_AD -> {
                val view = layoutInflater.inflate(R.layout.layout_native_admob_feed, parent, false)
                NativeAdHolder(view,activity)
            }

            TYPE_NEWS_TBL_FIRST -> {
                val view = layoutInflater.inflate(R.layout.holder_content_news_first_tb, parent, false)
                NewsTblVHFirst(view, langCode, feedMode.languages, onFilterTap, modeUpdate)
            }

            else -> {
                VH(View(this.activity))
            }
        }
    }

    // Force new types for already-bound items by bumping the epoch,
    // then do a full rebuild.
    fun recreateAllHolders(recyclerView: RecyclerView) {
        // change the epoch so all viewTypes change
        viewTypeEpoch++

        // drop cached holders built with the old types
        recyclerView.recycledViewPool.clear()

        // full child rebuild
        notifyDataSetChanged()
    }

    /**
     * Position 1 is special. A LoadingItem there means no content yet, so the centred loader is
     * used instead of the footer, and a NewsItem there gets the top card with the language filter.
     */
    override fun getItemViewType(position: Int): Int {
        if (items.isEmpty()) return TYPE_CENTER_LOADING
        if (position == 0) return TYPE_TRENDS

        val logicalType = when (val item = items[position]) {
            is AdapterItem.HeaderItem -> {
                System.out.println("position for header")
                TYPE_TRENDS
            }

            is AdapterItem.EmptyItem -> TYPE_EMPTY
            is AdapterItem.LoadingItem -> if (position == 1) TYPE_CENTER_LOADING else TYPE_LOAD_MORE
            is AdapterItem.NewsItem -> if (position == 1) TYPE_NEWS_TOP else TYPE_NEWS
            is AdapterItem.TblItem -> if (feedMode is NewsFeedMode.TaboolaOnly && position == 1) TYPE_NEWS_TBL_FIRST else TYPE_NEWS_TBL
            is AdapterItem.AdItem -> TYPE_NATIVE_AD
        }

        // fold the epoch into the high bits, the logical type into the low bits
        return (viewTypeEpoch shl BASE_BITS) or ((BASE_MASK and logicalType))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A type check guards each branch, so a holder of another class is left unbound. Click
     * listeners are set again on every bind and capture that bind's item.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        if (items.isEmpty()) return
        val item = items[position]
        when (item) {
            is AdapterItem.HeaderItem -> {
                if (holder is TrendsVH) {
                    holder.onBind()
                    println("HeaderItem=> prints ${item.stableId}")
                }
            }

            is AdapterItem.EmptyItem -> {
                // The reload button is wired only when the last submitList reported an error, and
                // it calls the host's onReload.
                if (isError) {
                    val btnReload: View? = holder.itemView.findViewById(R.id.btn_reload)
                    if (btnReload != null)
                        btnReload.setOnClickListener {
                            onReload.invoke()
                        }
                }
            }

            is AdapterItem.LoadingItem -> {

            }

            is AdapterItem.NewsItem -> {
                if (holder is NewsVH) {
                    holder.onBind(item.news)
                    holder.itemView.findViewById<View>(R.id.itemRoot).setOnClickListener {
                        FullNewsActivity.openLink(this.activity, item.news.title, item.news.url)
                    }
                    // This lambda retains a reference to ‘item’ (captured val)
                    holder.imageViewMore.setOnClickListener { view ->
                        showMenuPopup(view, item.news)
                    }
                }
            }

            is AdapterItem.AdItem -> {
                if (holder is NativeAdHolder) {
                    // A row whose ad is null, or whose root is not a NativeAdView, stays as
                    // inflated; adBinded is set only when binding actually happens.
                    item.ad?.let { ad ->
                        if (holder.itemView is NativeAdView) {
                            adBinded = true
                            NativeAdUtils.bindAdMobView(activity, holder.itemView as NativeAdView, ad)
                        }
                    }
                }
            }

            is AdapterItem.TblItem -> {
                if (holder is NewsTblVH) {
                    holder.onBind(item.data)
                    // onViewTbl runs on every bind while data.marked is false; this adapter never
                    // sets marked itself.
                    if (!item.data.marked)
                        onViewTbl.invoke(item.data)
                    holder.itemView.findViewById<View>(R.id.itemRoot).setOnClickListener {
                        FullNewsActivity.openLink(this.activity, item.data.data.name, item.data.data.url)
                    }
                    // NewsTbl cards share straight from the overflow icon, with no popup menu.
                    holder.imageViewMore.setOnClickListener {
                        FullNewsActivity.shareNews(this.activity, item.data.data.name, item.data.data.url)
                    }
                }
            }
        }
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        if (holder is TrendsVH)
            Log.e("onViewRecycled", " onViewRecycled=> ${holder.javaClass.name}")
    }

    /**
     * Builds the overflow menu for a News card with share and report actions, forcing the icons to
     * show and tinting them with colorScheme.icon.
     */
    fun showMenuPopup(view: View?, news: News) {
        val popupMenu = PopupMenu(activity, view)
        val inflater = popupMenu.menuInflater
        inflater.inflate(R.menu.menu_options, popupMenu.menu)

        // Force icons to show; older versions need reflection
        try {
            // PopupMenu.setForceShowIcon is public only from API 29, so older versions reach the
            // same setter on the internal mPopup helper by reflection.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val fields = popupMenu.javaClass.declaredFields
                for (field in fields) {
                    if ("mPopup" == field.name) {
                        field.isAccessible = true
                        val menuPopupHelper = field.get(popupMenu)
                        val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                        val setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon",
                            Boolean::class.javaPrimitiveType
                        )
                        setForceIcons.invoke(menuPopupHelper, true)
                        break
                    }
                }
            } else {
                // API 29+ works natively
                popupMenu.setForceShowIcon(true)
            }

            // Tinting sits inside the try, so if the reflection above throws, the icons stay
            // untinted; the menu is still shown because the exception is caught.
            val iconColor = colorScheme.icon
            // tint icons with the scheme color
            for (index in 0 until popupMenu.menu.size()) {
                val menuItem = popupMenu.menu.getItem(index)
                val icon = menuItem.icon
                if (icon != null) {
                    // The wrapped drawable is set back on the item so the tint takes effect on
                    // older APIs too.
                    val wrapped = DrawableCompat.wrap(icon)
                    DrawableCompat.setTint(wrapped, iconColor)
                    menuItem.icon = wrapped
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Returning true marks the click as handled; other ids return false.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.menu_share_news -> {
                    // Handle share action
                    FullNewsActivity.shareNews(this.activity, news.heading, news.url)
                    true
                }

                R.id.menu_report -> {
                    // Handle report action
                    this.onReport.invoke(news)
                    true
                }

                else -> false
            }
        }

        popupMenu.show()
    }

    /**
     * The reload gate needs at least 60 s since the last request, and either 20 or fewer rows or
     * no ad bound. Example: 35 rows, ad bound, 90 s elapsed fails the gate, while 35 rows with no
     * ad bound passes. When it passes but loadAd is false or the API is below 23, only the header
     * row is refreshed and time is not reset.
     */
    fun update(loadAd: Boolean) {
        if (itemCount == 0) return
        println("update::loadAd=> $itemCount ${loading} ")
        if (SystemClock.uptimeMillis() - time >= 60 * 1000L && (itemCount <= 20 || !adBinded)) {
            if (loadAd && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The old ad is destroyed before the new request, and time is reset at once, so
                // calls within the next 60 s do not start a second load.
                adItem?.ad?.destroy()
                adItem = null
                time = SystemClock.uptimeMillis()
                adBinded = false
                NativeAdUtils.loadAdMobNative(activity, adUnitId) {
                    // An ad that arrives after onDestroy is released at once.
                    if (destroyed) {
                        it?.destroy()
                        return@loadAdMobNative
                    }
                    // A null result clears adItem. The list is rebuilt either way, so a failed
                    // load also drops the old, destroyed ad's row.
                    adItem = it?.let { AdapterItem.AdItem(it) }
                    run {
                        synchronized(items) {
                            // The current rows are split into their News and NewsTbl data and fed
                            // back into submitList with the present loading flag and no error. The
                            // new ad then lands at index 2 by the normal rule, and the
                            // interleaving is recomputed.
                            val newsList = items.filterIsInstance<AdapterItem.NewsItem>().map { it.news }
                            val tblList = items.filterIsInstance<AdapterItem.TblItem>().map { it.data }
                            submitList(newsList, tblList, loading, false)

                        }
                    }
                }
            } else {
                notifyItemChanged(0)
            }
        } else {
            println("update::loadAd=> skip $itemCount ${loading} ${SystemClock.uptimeMillis() - time}ms $itemCount")
        }
    }

    /**
     * Releases the ad and clears adBinded, so the next update passes the bound-ad part of the
     * gate; the list is not rebuilt here.
     */
    fun onHide() {
        adItem?.ad?.destroy()
        adBinded = false
        adItem = null
    }

    /**
     * Same release as onHide, plus the destroyed flag, so an ad arriving later is destroyed
     * instead of stored.
     */
    fun onDestroy() {
        destroyed = true
        adItem?.ad?.destroy()
        adBinded = false
        adItem = null
    }

    /**
     * Builds the whole row list and diffs it against the current one. The order is header, then
     * content, then a LoadingItem when loading, then the ad at index 2 when not loading.
     */
    fun submitList(
        newsList: List<News>,
        tblList: List<NewsTbl>,
        loading: Boolean,
        isError: Boolean
    ) {
        val newItems = mutableListOf<AdapterItem>()
        newItems.add(header) // header always first

        // There are three content cases: news with NewsTbl entries are interleaved, NewsTbl
        // entries alone are listed as they are, and news alone are listed as they are. With
        // neither, an EmptyItem is added only when not loading and in error.
        if (newsList.isEmpty() || tblList.isNotEmpty()) {
            if (newsList.isNotEmpty()) {
                val ratio = feedMode.ratio
                val size = newsList.size
                // Example: 25 news, ratio 2 and 10 entries give tCount = min(2*2, 10) = 4 and per
                // = 25/4 = 6, so entries follow news 6, 12, 18 and 24. With fewer than 10 news,
                // tCount is 0 and no entries are placed at all.
                val tCount = min((size / 10) * ratio, tblList.size)
                var tPos = 0
                val per = if (tCount > 0) max(1, size / tCount) else 1
                newsList.forEachIndexed { index, newsItem ->
                    newItems.add(AdapterItem.NewsItem(newsItem))
                    if ((index + 1) % per == 0 && tPos < tCount) {
                        newItems.add(AdapterItem.TblItem(tblList[tPos]))
                        tPos++
                    }
                }
                // This runs only when tCount exceeds the number of news, e.g. a ratio above 10,
                // and puts the remaining entries at the end.
                while (tPos < tCount) {
                    newItems.add(AdapterItem.TblItem(tblList[tPos]))
                    tPos++
                }
            } else if (tblList.isNotEmpty()) {
                newItems.addAll(tblList.map { AdapterItem.TblItem(it) })
            } else if (!loading && isError) {
                Log.e("isError", " newItems=>${newItems.size}")
                newItems.add(AdapterItem.EmptyItem)
            }
        } else {
            newItems.addAll(newsList.map { AdapterItem.NewsItem(it) })
        }
        if (loading)
            newItems.add(AdapterItem.LoadingItem)
        // ✅ Insert native ad (if loaded)
        if (!loading) {
            adItem?.let {
                if (newItems.size >= 2) {
                    System.out.println("Ads added")
                    newItems.add(2, it)
                }
            }
        } else {
            System.out.println("Loading.... ad loaded=${adItem != null}")
        }
        // The diff is computed before items is replaced, so the callback sees both the old and the
        // new list. The dispatched notifications bind on the next layout pass, which reads the
        // loading and isError values stored just below.
        val diffResult = DiffUtil.calculateDiff(NewsDiffCallback(items, newItems))
        items = newItems.toList()
        diffResult.dispatchUpdatesTo(this)
        this.loading = loading
        this.isError = isError
    }


    /**
     * lifecycleScope runs on the main thread and is cancelled with the lifecycle, so the rebuild
     * does not run once that lifecycle is destroyed.
     */
    fun resetUI(lifecycleScope: LifecycleCoroutineScope, recyclerView: RecyclerView) {
        lifecycleScope.launch {

            // recreate children with new viewTypes
            recreateAllHolders(recyclerView)

        }
    }

    /**
     * Returns the first News row between the two positions inclusive, e.g. 0 and 3 over header,
     * news, news gives 1. Positions past the end of items are skipped.
     */
    fun getVisibleNewsPosition(firstVisible: Int, lastVisible: Int): Int? {
        // No position is reported while loading, because the list is still changing, nor when
        // nothing is laid out (a negative first index, RecyclerView.NO_POSITION).
        if (loading || firstVisible < 0) return null
        for (i in firstVisible..lastVisible) {
            if (items.size > i && items[i] is AdapterItem.NewsItem) {
                return i
            }
        }
        return null
    }

    /**
     * Collects the NewsTbl entries in the range whose marked flag is false, the same condition
     * onBindViewHolder uses for onViewTbl. The list is empty while loading or when nothing is laid
     * out.
     */
    fun getVisibleBetween(firstVisible: Int, lastVisible: Int): List<NewsTbl> {
        val list = mutableListOf<NewsTbl>()
        if (loading || firstVisible < 0) return list

        for (i in firstVisible..lastVisible) {
            if (items.size > i) {
                val it = items[i]
                if (it is AdapterItem.TblItem && !it.data.marked) {
                    list.add(it.data)
                }
            }
        }
        return list
    }
}
