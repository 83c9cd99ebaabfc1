/*
 * Keeps one AppLovin MAX rewarded ad loaded and turns its callbacks into VideoAdsPlaceholder
 * messages for the game activity. It follows the same flow as the interstitial listener:
 * construction starts a load, and the ad reloads after it is hidden or fails to display. Failed
 * loads retry on an exponential backoff held in retryAttempt and retryJob. Every event first
 * becomes a numeric string code through pushMessage, and one actor drains those codes and forwards
 * them. Here load failure and not-available are separate codes, and showAd also shows a Toast when
 * no ad is ready.
 */
package com.quanevo.bfg.placeholder.videoAds.AppLovinMax

import android.widget.Toast
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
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

class AppLovinMaxVideoListener(): MaxRewardedAdListener, MaxAdRevenueListener {

    companion object {
        @JvmField
        internal val TAG: String = AppLovinMaxVideoListener::class.java.simpleName
    }

    /**
     * Consecutive failed loads; it sets the retry delay and returns to zero in onAdLoaded.
     */
    private var retryAttempt = 0
    /**
     * The only outstanding load coroutine; loadAdAsync cancels it before starting another, so at
     * most one load is waiting.
     */
    private var retryJob: Job? = null

    /**
     * Filled on the first load through MaxRewardedAd.getInstance with this class as listener; it
     * stays null until then, and showAd treats null like an ad that is not ready.
     */
    internal var rewardedAd: MaxRewardedAd? = null

    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @OptIn(ObsoleteCoroutinesApi::class)
    private val messageQueue: SendChannel<String> = coroutineScope.actor<String> {
        for (msg in channel) {
            delay(100) // wait for 100ms
            when(msg) {
                "1" -> { // AdDisplayed
                    GameActivity.getGameActivity()?.pushMessage(VideoAdsPlaceholder.VIDEO_AD_DISPLAYED)
                }
                "2" -> { // AdClosed
                    GameActivity.getGameActivity()?.pushMessage(VideoAdsPlaceholder.VIDEO_AD_CLOSED)
                }
                "3" -> { // UserRewarded
                    GameActivity.getGameActivity()?.pushMessage(VideoAdsPlaceholder.VIDEO_AD_REWARDED)
                }
                "4" -> { // AdNotAvailable
                    GameActivity.getGameActivity()?.pushMessage(VideoAdsPlaceholder.VIDEO_AD_NOT_AVAILABLE)
                }
                "5" -> { // AdLoadFailed
                    GameActivity.getGameActivity()?.pushMessage(VideoAdsPlaceholder.VIDEO_AD_LOAD_FAILED)
                }
                "6" -> { // AdLoaded
                    GameActivity.getGameActivity()?.pushMessage(VideoAdsPlaceholder.VIDEO_AD_LOADED)
                }
            }
        }
    }

    init {
        Util.debugLog(TAG, "AppLovinMaxVideoListener with AD Unit: YOUR_REWARDED_AD_UNIT_ID")
        loadAdAsync()
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        Util.debugLog(TAG, "onUserRewarded")
        // The reward code is sent on its own; closing the ad later sends code 2 separately.
        pushMessage("3")
    }

    override fun onAdLoaded(ad: MaxAd) {
        Util.debugLog(TAG, "onAdLoaded")
        retryAttempt = 0
        pushMessage("6")
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        Util.debugLog(TAG, "onAdDisplayed")
        pushMessage("1")
    }

    override fun onAdHidden(maxAd: MaxAd) {
        Util.debugLog(TAG, "onAdHidden")
        pushMessage("2")
        loadAdAsync()
    }

    override fun onAdClicked(ad: MaxAd) {
        Util.debugLog(TAG, "onAdClicked")
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Util.debugLog(TAG, "onAdLoadFailed with error: $error")
        // Sends code 5, which is distinct from the not-available code 4 used by showAd and display
        // failures.
        pushMessage("5")
        retryAttempt += 1
        // Waits 2^min(6, n) seconds, for example 2 s after the first failure, 16 s after the
        // fourth, and at most 64 s.
        loadAdAsync(TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt.toDouble())).toLong()))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        Util.debugLog(TAG, "onAdDisplayFailed with error: $error")
        // Reload starts right away, and the failure is reported as not available rather than as a
        // load failure.
        loadAdAsync()
        pushMessage("4")
    }

    /**
     * Builds one AdsDataModel per paid impression with the network, format label and ad unit id,
     * and sends it to two revenue sinks.
     */
    override fun onAdRevenuePaid(maxAd: MaxAd) {

        // /*------------------------AD Revenue Tracking-----------------------------*/
        val revenue: Double = maxAd.getRevenue()
        val impressionNetwork = maxAd.networkName
        val adFormat: String = maxAd.format.label
        val placement = maxAd.adUnitId
        val data =
            AdsDataModel("appLovin", impressionNetwork, adFormat, placement, revenue, "USD")
        App.getApp().roiBuilderAds.sendRevenue(data)
        // Assumes the game activity exists here; if getGameActivity returns null the !! throws.
        AnalyticsWrapper.sendRevenueAds(GameActivity.getGameActivity()!!, data)
    }

    /**
     * Unlike the interstitial, a successful show posts no code; the display is reported only when
     * the SDK calls onAdDisplayed.
     */
    fun showAd() {
        Util.debugLog(TAG, "showAd")
        // If there is no activity the call ends silently, with neither a code nor a Toast.
        val gameActivity = GameActivity.getGameActivity() ?: return
        rewardedAd?.let {
            if (it.isReady) {
                it.showAd(gameActivity)
            } else {
                // video not available
                pushMessage("4")
                // Tells the user directly as well as informing the game through code 4.
                Toast.makeText(gameActivity, "ADS is not available, try again in a few minutes.", Toast.LENGTH_SHORT).show()
            }
        } ?: run {
            pushMessage("4") // video not available
            Toast.makeText(gameActivity, "ADS is not available, try again in a few minutes.", Toast.LENGTH_SHORT).show()
        }
    }

    fun close() {
        // The scope is cancelled first, so pending retries and queued sends stop before the
        // channel closes and the ad is destroyed.
        coroutineScope.cancel()
        messageQueue.close()
        rewardedAd?.destroy()
    }

    private fun loadAdAsync(delayMillis: Long = 0) {
        retryJob?.cancel()
        // After the optional backoff delay, creates and wires the ad once, then asks it to load.
        retryJob = coroutineScope.launch {
            if (delayMillis > 0) {
                delay(delayMillis)
            }
            Util.debugLog(TAG, "loadAd")
            if(rewardedAd == null) {
                rewardedAd = MaxRewardedAd.getInstance(
                    "YOUR_REWARDED_AD_UNIT_ID",
                    GameActivity.getGameActivity()!!)
                rewardedAd?.setListener(this@AppLovinMaxVideoListener)
                rewardedAd?.setRevenueListener(this@AppLovinMaxVideoListener)
            }
            rewardedAd?.loadAd()
        }
    }

    /**
     * Each call starts its own coroutine, so the caller returns at once even when the actor has
     * not yet taken the previous code.
     */
    private fun pushMessage(type: String) {
        coroutineScope.launch {
            messageQueue.send(type)
        }
    }

}
