/*
 * Loads AdMob native ads and binds them into a NativeAdView layout. loadAdMobNative reports the ad
 * unit's progress to AdHelper, first as loading and then as loaded or error, and hands the ad, or
 * null on failure, to the caller on the UI thread. The caller then passes a non-null ad to
 * bindAdMobView, which fills the layout's views and registers them with the NativeAdView before
 * attaching the ad. Both methods do nothing while the activity is finishing.
 */
package com.welrovan.smart.android.news.utils

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.welrovan.smart.android.news.R

object NativeAdUtils {
    fun loadAdMobNative(launcher: Activity, adUnit: String, callback: (NativeAd?) -> Unit) {
        // When the activity is already finishing, the method returns before marking the unit as
        // loading, and the callback is never invoked.
        if (launcher.isFinishing) return
        println("shouldShowAdMobNative true $adUnit")
        // Every outcome below then reports either setAdMobNativeLoaded or setAdMobNativeError for
        // the same unit.
        AdHelper.setAdMobNativeLoading(adUnit)
        val builder = AdLoader.Builder(launcher, adUnit)
            .forNativeAd { nativeAd: NativeAd? ->
                if (launcher.isFinishing || nativeAd == null) {
                    // An ad that is not handed on is released here.
                    AdHelper.setAdMobNativeLoaded(adUnit)
                    nativeAd?.destroy()
                    return@forNativeAd
                }
                println("setAdMobNativeLoaded ")
                // Both the loaded mark and the delivery run on the UI thread, and the callback
                // receives the ad object itself.
                launcher.runOnUiThread {
                    AdHelper.setAdMobNativeLoaded(adUnit)
                    callback.invoke(nativeAd)
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // The error is recorded even when the activity has finished, but the null
                    // callback is only sent while it is still alive.
                    AdHelper.setAdMobNativeError(adUnit)
                    println("loadAdMobNative=>LoadAdError=> $adError")
                    if (launcher.isFinishing) return
                    launcher.runOnUiThread { callback.invoke(null) }
                }
            })
        // Default options, with no custom settings.
        val adOptions: NativeAdOptions = NativeAdOptions.Builder()
            .build()
        builder.withNativeAdOptions(adOptions)
        val adLoader = builder.build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    fun bindAdMobView(launcher: Activity, adView: NativeAdView, nativeAd: NativeAd) {
        if (launcher.isFinishing) return
        val iconView = adView.findViewById<ImageView>(R.id.native_ad_icon)
        val titleView = adView.findViewById<TextView>(R.id.native_ad_title)
        val body = adView.findViewById<TextView>(R.id.native_ad_body)
        val actionBtn = adView.findViewById<Button>(R.id.native_ad_call_to_action)
        val socialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.sponsored_label)
        val adChoice = adView.findViewById<AdChoicesView>(R.id.ad_choice)
        val rating: Double? = nativeAd.starRating
        // INVISIBLE keeps the row's space when there is no rating, whereas missing icon, title and
        // body use GONE.
        socialContext.visibility = if (rating == null) View.INVISIBLE else {
            socialContext.text = "\u2b50 $rating"
            View.VISIBLE
        }

        val nIcon = nativeAd.icon
        // Prefers an already loaded drawable, falls back to loading the URI through Glide with the
        // application context, and hides the icon when neither exists.
        val iconVisibility = when {
            nIcon == null -> View.GONE
            nIcon.drawable != null -> {
                iconView.setImageDrawable(nIcon.drawable)
                View.VISIBLE
            }

            nIcon.uri == null -> View.GONE
            else -> {
                Glide.with(launcher.applicationContext)
                    .load(nIcon.uri)
                    .into(iconView)
                View.VISIBLE
            }
        }
        iconView.visibility = iconVisibility
        // Without an advertiser, the label keeps its layout text and is not registered as the
        // advertiser view.
        if (nativeAd.advertiser != null) {
            sponsoredLabel.text = nativeAd.advertiser
            adView.advertiserView = sponsoredLabel
        }
        if (nativeAd.headline != null) {
            titleView.visibility = View.VISIBLE
            titleView.text = nativeAd.headline
            adView.headlineView = titleView
        } else {
            titleView.visibility = View.GONE
        }
        if (nativeAd.body != null) {
            body.text = nativeAd.body
            body.visibility = View.VISIBLE
            adView.bodyView = body
        } else {
            body.visibility = View.GONE
        }
        // The button is registered as the call-to-action view at the end even when it has no text
        // from the ad.
        if (nativeAd.callToAction != null) {
            actionBtn.text = nativeAd.callToAction
        }
        val mediaView = adView.findViewById<MediaView>(R.id.adMedia)
        mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
        if (nativeAd.mediaContent != null) {
            mediaView.mediaContent = nativeAd.mediaContent
        }
        adView.callToActionView = actionBtn
        adView.adChoicesView = adChoice
        adView.mediaView = mediaView
        // Runs last, after all asset views have been assigned to the NativeAdView.
        adView.setNativeAd(nativeAd)
    }

}
