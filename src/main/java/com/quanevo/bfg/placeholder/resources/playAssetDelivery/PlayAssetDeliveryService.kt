package com.quanevo.bfg.placeholder.resources.playAssetDelivery

import android.app.Activity
import android.util.Log
import com.google.android.play.core.assetpacks.AssetPackManager
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener
import com.google.android.play.core.assetpacks.model.AssetPackStatus
import com.quanevo.cc5.R

/**
 * Gets the game's asset packs (named by R.array.asset_packs) through Play Asset Delivery and
 * reports the download: start, percent of the bytes, each finished pack, all finished, failure,
 * cancel, or the player skipping a download over mobile data.
 */
class PlayAssetDeliveryService(
    private val activity: Activity,
    private val onStart: () -> Unit,
    private val onProgress: (Double) -> Unit,
    private val onAllComplete: () -> Unit,
    private val onOneComplete: () -> Unit,
    private val onFailed: () -> Unit,
    private val onCanceled: () -> Unit,
    private val onSkipped: () -> Unit
) {
    private val LOG_TAG = "PlayAssetDeliveryService"
    private val packs: List<String> = activity.resources.getStringArray(R.array.asset_packs).toList()
    private val manager: AssetPackManager by lazy { AssetPackManagerFactory.getInstance(activity.applicationContext) }
    private val states = HashMap<String, AssetPackState>()
    private val completedPacks = HashSet<String>()
    private var downloading = false
    private val listener = AssetPackStateUpdateListener { onState(it) }

    var isCompleted = false
        private set

    /** The packs' asset folders, ';'-separated; empty until every pack is there. */
    var assetsPathList = ""
        private set

    /** Takes the packs that are there; fetches the missing ones. */
    fun checkAssets() {
        if (downloading) return
        val missing = packs.filter { manager.getPackLocation(it) == null }
        if (missing.isEmpty()) {
            takeLocations()
            return
        }
        downloading = true
        states.clear()
        completedPacks.clear()
        manager.registerListener(listener)
        onStart()
        manager.fetch(missing)
            .addOnSuccessListener { result -> result.packStates().values.forEach { onState(it) } }
            .addOnFailureListener { e ->
                Log.w(LOG_TAG, "fetch failed: " + e)
                stop(onFailed)
            }
    }

    /** The download screen is up: check again unless a download runs or all is there. */
    fun onUIEnable() {
        if (!isCompleted) checkAssets()
    }

    private fun takeLocations() {
        assetsPathList = packs.joinToString(";") { manager.getPackLocation(it)!!.assetsPath()!! }
        isCompleted = true
    }

    private fun stop(then: () -> Unit) {
        if (!downloading) return
        downloading = false
        manager.unregisterListener(listener)
        then()
    }

    private fun onState(state: AssetPackState) {
        if (!downloading || state.name() !in packs) return
        states[state.name()] = state
        when (state.status()) {
            AssetPackStatus.DOWNLOADING -> {
                val total = states.values.sumOf { it.totalBytesToDownload() }
                if (total > 0) onProgress(100.0 * states.values.sumOf { it.bytesDownloaded() } / total)
            }
            AssetPackStatus.COMPLETED -> {
                if (completedPacks.add(state.name())) onOneComplete()
                if (packs.all { manager.getPackLocation(it) != null }) {
                    takeLocations()
                    stop(onAllComplete)
                }
            }
            AssetPackStatus.FAILED -> {
                Log.w(LOG_TAG, "pack " + state.name() + " failed: " + state.errorCode())
                stop(onFailed)
            }
            AssetPackStatus.CANCELED -> stop(onCanceled)
            AssetPackStatus.WAITING_FOR_WIFI -> manager.showCellularDataConfirmation(activity)
                .addOnSuccessListener { if (it != Activity.RESULT_OK) stop(onSkipped) }
        }
    }
}
