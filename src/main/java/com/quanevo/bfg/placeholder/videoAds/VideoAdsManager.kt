/*
 * Registered as an activity observer, it starts the AppLovin SDK on create and builds the rewarded
 * and interstitial listeners only in the SDK's initialization callback. Until that callback runs,
 * both listeners are null, so show requests fall through to notAvailable, which pushes the
 * matching not-available code to the engine. onDestroy closes whichever listeners exist.
 */
package com.quanevo.bfg.placeholder.videoAds

import android.widget.Toast
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.Util
import com.quanevo.bfg.placeholder.billing.ActivityObserver
import com.quanevo.bfg.placeholder.videoAds.AppLovinMax.AppLovinMaxInterstitialListener
import com.quanevo.bfg.placeholder.videoAds.AppLovinMax.AppLovinMaxVideoListener
import com.quanevo.bfg.placeholder.videoAds.AppLovinMax.VideoAdsPlaceholder

/**
 * Starts the AppLovin SDK; once it is ready, rewarded and interstitial ads load and the engine may
 * show them.
 */
class VideoAdsManager : ActivityObserver() {
    private val TAG = "VideoAdsManager"
    var videoListener: AppLovinMaxVideoListener? = null
        private set
    var interstitialListener: AppLovinMaxInterstitialListener? = null
        private set

    override fun onCreate() {
        val activity = GameActivity.getGameActivity()
        val config = AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY", activity)
            .setMediationProvider(AppLovinMediationProvider.MAX)
            .build()
        // The callback can come well after onCreate returns, and nothing here waits for it.
        AppLovinSdk.getInstance(activity).initialize(config) {
            Util.debugLog(TAG, "AppLovin SDK initialized")
            videoListener = AppLovinMaxVideoListener()
            interstitialListener = AppLovinMaxInterstitialListener()
        }
    }

    override fun onDestroy() {
        // With ?., a destroy before initialization closes nothing.
        videoListener?.close()
        interstitialListener?.close()
    }

    fun showRewardedVideo() {
        // Only the rewarded path toasts the user; the interstitial path pushes its code silently.
        videoListener?.showAd() ?: notAvailable(VideoAdsPlaceholder.VIDEO_AD_NOT_AVAILABLE, true)
    }

    fun showInterstitial() {
        interstitialListener?.showAd() ?: notAvailable(VideoAdsPlaceholder.INT_AD_NOT_AVAILABLE, false)
    }

    /** Before the SDK is ready no ad can be there. */
    private fun notAvailable(code: Int, toast: Boolean) {
        // Without a game activity, nothing is pushed or shown.
        val activity = GameActivity.getGameActivity() ?: return
        activity.pushMessage(code)
        if (toast) {
            Toast.makeText(activity, "ADS is not available, try again in a few minutes.", Toast.LENGTH_SHORT).show()
        }
    }
}
