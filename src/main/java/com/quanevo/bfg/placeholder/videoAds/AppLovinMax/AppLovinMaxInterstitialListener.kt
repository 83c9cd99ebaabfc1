/*
 * Keeps one AppLovin MAX interstitial loaded and reports its lifecycle to the game activity. A
 * load starts on construction and again after each close or display failure, and failed loads
 * retry with a growing delay. SDK callbacks and showAd only post short string codes through
 * pushMessage. An actor reads those codes one at a time and turns each into a VideoAdsPlaceholder
 * message for the activity. All of this work runs in one IO coroutine scope, which close() tears
 * down together with the ad.
 */
package com.quanevo.bfg.placeholder.videoAds.AppLovinMax

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.quanevo.analytics.AdsDataModel
import com.quanevo.analytics.AnalyticsWrapper
import com.quanevo.bfg.placeholder.App
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.Util
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

class AppLovinMaxInterstitialListener(): MaxAdListener, MaxAdRevenueListener {

    companion object {
        @JvmField
        internal val TAG: String = AppLovinMaxInterstitialListener::class.java.simpleName
    }

    /**
     * Created lazily on the first load attempt, not in init, because the SDK object needs the game
     * activity and registers this class as both listener and revenue listener.
     */
    internal var interstitialAd: MaxInterstitialAd? = null
    /**
     * Counts consecutive load failures to size the retry delay; a successful load resets it to
     * zero.
     */
    private var retryAttempt = 0
    /**
     * Holds the single pending load, so a newer load request replaces an older one instead of
     * running beside it.
     */
    private var retryJob: Job? = null

    /**
     * SupervisorJob keeps one failed child, such as a load or send, from cancelling the other
     * coroutines in the scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @OptIn(ObsoleteCoroutinesApi::class)
    private val messageQueue: SendChannel<String> = coroutineScope.actor<String> {
        for (msg in channel) {
            delay(100) // wait for 100ms
            when(msg) {
                "11" -> { // AdDisplayed to JS
                    GameActivity.getGameActivity()?.pushMessage(VideoAdsPlaceholder.INT_AD_DISPLAYED)
                }
                "12" -> { // AdDisplayed from Network
                    GameActivity.getGameActivity()?.pushMessage(VideoAdsPlaceholder.INT_AD_DISPLAYED)
                }
                "13" -> { // AdClosed to JS
                    GameActivity.getGameActivity()?.pushMessage(VideoAdsPlaceholder.INT_AD_CLOSED)
                }
                "14" -> { // AdNotAvaliable
                    GameActivity.getGameActivity()?.pushMessage(VideoAdsPlaceholder.INT_AD_NOT_AVAILABLE)
                }
                "15" -> { // AdLoaded
                    GameActivity.getGameActivity()?.pushMessage(VideoAdsPlaceholder.INT_AD_LOADED)
                }
            }
        }
    }

    init {
        Util.debugLog(TAG, "AppLovinMaxInterstitialListener with AD Unit: YOUR_INTERSTITIAL_AD_UNIT_ID")
        loadAdAsync()
    }

    override fun onAdLoaded(ad: MaxAd) {
        Util.debugLog(TAG, "onAdLoaded")
        // Resets the backoff, so the next failure waits 2 s again.
        retryAttempt = 0
        pushMessage("15")
    }

    override fun onAdDisplayed(ad: MaxAd) {
        Util.debugLog(TAG, "onAdDisplayed")
        pushMessage("12")
    }

    override fun onAdHidden(ad: MaxAd) {
        Util.debugLog(TAG, "onAdHidden")
        pushMessage("13")
        loadAdAsync()
    }

    override fun onAdClicked(ad: MaxAd) {
        Util.debugLog(TAG, "onAdClicked")
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Util.debugLog(TAG, "onAdLoadFailed with error: $error")
        // Reports "not available" to the activity before scheduling the retry.
        pushMessage("14")
        retryAttempt += 1
        // Delay is 2^min(6, attempts) seconds, for example 1 failure gives 2 s, 3 failures give 8
        // s, and 6 or more failures give 64 s.
        loadAdAsync(TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt.toDouble())).toLong()))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        Util.debugLog(TAG, "onAdDisplayFailed with error: $error")
        // Reloads at once with no backoff, because a display failure does not count toward
        // retryAttempt.
        loadAdAsync()
        pushMessage("14")
    }

    /**
     * Forwards each paid impression's revenue, with network, format and ad unit, in USD to the ROI
     * builder and the analytics wrapper.
     */
    override fun onAdRevenuePaid(maxAd: MaxAd) {

        // /*------------------------AD Revenue Tracking-----------------------------*/
        val revenue = maxAd.getRevenue()
        val impressionNetwork = maxAd.getNetworkName()
        val adFormat = maxAd.getFormat().getLabel()
        val placement = maxAd.getAdUnitId()
        val data =
            AdsDataModel("appLovin", impressionNetwork, adFormat, placement, revenue, "USD")
        App.getApp().roiBuilderAds.sendRevenue(data)
        // Needs a current game activity, since the !! throws when getGameActivity returns null.
        AnalyticsWrapper.sendRevenueAds(GameActivity.getGameActivity()!!, data)
    }


    fun showAd() {
        Util.debugLog(TAG, "showAd")
        // Without an activity nothing is shown and no code is sent.
        val gameActivity = GameActivity.getGameActivity() ?: return
        interstitialAd?.let {
            if (it.isReady) {
                it.showAd(gameActivity)
                pushMessage("11")
            } else {
                pushMessage("14") // AD not available
            }
        } ?: run {
            pushMessage("14") // AD not available
        }
    }

    fun close() {
        // Cancelling the scope stops any pending retry or send; messages still queued are not
        // delivered.
        coroutineScope.cancel()
        messageQueue.close()
        interstitialAd?.destroy()
    }

    private fun loadAdAsync(delayMillis: Long = 0) {
        retryJob?.cancel()
        retryJob = coroutineScope.launch {
            if (delayMillis > 0) {
                delay(delayMillis)
            }
            Util.debugLog(TAG, "loadAd")
            if(interstitialAd == null) {
                interstitialAd =
                    MaxInterstitialAd(
                        "YOUR_INTERSTITIAL_AD_UNIT_ID",
                        GameActivity.getGameActivity()!!)
                interstitialAd!!.setListener(this@AppLovinMaxInterstitialListener)
                interstitialAd!!.setRevenueListener(this@AppLovinMaxInterstitialListener)
            }
            // Runs on every call, whether the ad was just created or is being reused.
            interstitialAd?.loadAd()
        }
    }

    private fun pushMessage(type: String) {
        // Sends from a new coroutine so SDK callbacks never suspend while the actor is busy.
        coroutineScope.launch {
            messageQueue.send(type)
        }
    }

}
