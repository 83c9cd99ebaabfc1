/*
 * Chooses an asset source from GameAssetsProvider once, at construction, and routes lifecycle
 * calls, asset checks and path queries to it. For GOOGLE it creates an OBB downloader client:
 * startProcess drives the client's onCreate, and onStart, onResume and onStop drive the rest. For
 * GOOGLE_PLAY_ASSET_DELIVERY it builds a PlayAssetDeliveryService whose callbacks forward events
 * to the public listener properties and record progress and completion. Because those callbacks
 * read the listeners when an event fires, listeners may be assigned after construction. EXTERNAL
 * and INTERNAL_APK create no service and matter only to the path methods.
 */
package com.quanevo.bfg.placeholder.resources

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log
import com.quanevo.bfg.placeholder.App
import com.quanevo.bfg.placeholder.billing.ActivityObserver
import com.quanevo.bfg.placeholder.resources.googlePlayObb.GooglePlayObbDownloaderClient
import com.quanevo.bfg.placeholder.resources.playAssetDelivery.PlayAssetDeliveryService

/**
 * The activity is used only to build the asset delivery service.
 */
class GameAssetsManager(activity: Activity) : ActivityObserver() {
    private val LOG_TAG: String = this.javaClass.simpleName

    /**
     * Holds the last progress value from the asset delivery service. It is written after the
     * progress listener has seen the value.
     */
    private var assetDownloadProgress = 0.0
    /**
     * Set only when the asset delivery service reports that all assets are complete. It is never
     * reset.
     */
    private var assetsObtained = false

    /**
     * Read once, so this instance keeps the provider type it saw at construction.
     */
    private var providerType: GameAssetsProvider.Types? = GameAssetsProvider.getType()

    private var mObbDownloader: GooglePlayObbDownloaderClient? = null
    private var mPlayAssetDeliveryService: PlayAssetDeliveryService? = null

    /**
     * Invoked only on the asset delivery path. A listener left null is skipped.
     */
    var onDownloadStartListener: (() -> Unit)? = null
    var onDownloadStateUpdateListener: ((Double) -> Unit)? = null
    var onAllAssetsDownloadCompleteListener: (() -> Unit)? = null
    var onOneAssetDownloadCompleteListener: (() -> Unit)? = null
    var onDownloadFailedListener: (() -> Unit)? = null
    var onDownloadCanceledListener: (() -> Unit)? = null
    var onDownloadSkippedListener: (() -> Unit)? = null

    init {
        // There is no else branch, so the other types leave both services null.
        when(providerType) {
            GameAssetsProvider.Types.GOOGLE -> {
                mObbDownloader = GooglePlayObbDownloaderClient()
            }
            GameAssetsProvider.Types.GOOGLE_PLAY_ASSET_DELIVERY -> {
                // These seven lambdas match the service's constructor by position: start,
                // progress, all complete, one complete, failed, canceled and skipped. Reordering
                // them would swap the events.
                mPlayAssetDeliveryService = PlayAssetDeliveryService(
                    activity,
                    {
                        onDownloadStartListener?.invoke()
                    },
                    {
                        val progress = it.toDouble()
                        onDownloadStateUpdateListener?.invoke(progress)
                        assetDownloadProgress = progress
                    },
                    {
                        assetsObtained = true
                        onAllAssetsDownloadCompleteListener?.invoke()
                    },
                    {
                        onOneAssetDownloadCompleteListener?.invoke()
                    },
                    {
                        onDownloadFailedListener?.invoke()
                    },
                    {
                        onDownloadCanceledListener?.invoke()
                    },
                    {
                        onDownloadSkippedListener?.invoke()
                    }
                )

            }
        }
    }


    override fun onCreate() {
    }

    override fun onStart() {
        // The OBB client's lifecycle is driven only from onStart, onResume and onStop. Its
        // onCreate comes from startProcess, not from this onCreate.
        when(providerType) {
            GameAssetsProvider.Types.GOOGLE -> {
                mObbDownloader?.onStart()
            }
        }
    }

    override fun onResume() {
        when(providerType) {
            GameAssetsProvider.Types.GOOGLE -> {
                mObbDownloader?.onResume()
            }
        }
    }

    override fun onPause() {
    }

    override fun onStop() {
        when(providerType) {
            GameAssetsProvider.Types.GOOGLE -> {
                mObbDownloader?.onStop()
            }
        }
    }

    override fun onDestroy() {
    }

    override fun onNewIntent(intent: Intent?) {

    }

    override fun onBackPressed(): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (GameAssetsProvider.isGoogle()) {

        }
    }

    /**
     * Returns true only for asset delivery once the service reports completion. Every other type
     * returns false. When showUI is set, UI enabling happens before the completion flag is read.
     */
    fun checkAssets(showUI: Boolean): Boolean {
        var isDownloaded = false
        when (providerType) {
            GameAssetsProvider.Types.GOOGLE_PLAY_ASSET_DELIVERY -> {
                if (showUI) {
                    mPlayAssetDeliveryService?.onUIEnable()
                }
                isDownloaded = mPlayAssetDeliveryService?.isCompleted ?: false
            }
        }

        return isDownloaded
    }

    fun onUIEnable() {
        when (providerType) {
            GameAssetsProvider.Types.GOOGLE_PLAY_ASSET_DELIVERY -> {
                mPlayAssetDeliveryService?.onUIEnable()
            }
        }
    }

    /**
     * Starts retrieval for the chosen source: the OBB client's onCreate, or the delivery service's
     * check, which may trigger the listener callbacks.
     */
    fun startProcess() {
        Log.v(LOG_TAG, "GameAssetsProvider type: " + GameAssetsProvider.getTypeString())

        when (providerType) {
            GameAssetsProvider.Types.GOOGLE -> {
                mObbDownloader?.onCreate()
            }
            GameAssetsProvider.Types.GOOGLE_PLAY_ASSET_DELIVERY -> {
                mPlayAssetDeliveryService?.checkAssets()
            }
        }
    }

    /**
     * Builds "main.6." plus the package name. Internal APKs replace dots with underscores before
     * the extension is added, so for package a.b the result is "main.6.a.b.obb" or
     * "main_6_a_b.jet". After the caught exception the result is an empty string.
     */
    fun getMainObbFileName(): String {
        var obbFile = ""
        try {
            val app : App = App.getApp();
            val packageName = app.getPackageName()

            GameAssetsProvider.getType()
            val obbExtension = if (!GameAssetsProvider.isInternalApk()) ".obb" else ".jet"

            obbFile = "main.6."+packageName
            if (GameAssetsProvider.isInternalApk()) {
                obbFile = obbFile.replace('.', '_')
            }
            obbFile += obbExtension
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace();
        }
        return obbFile
    }

    fun getExternalResourcesPathMainObb(): String {
        var path: String = ""
        when (providerType) {
            GameAssetsProvider.Types.GOOGLE, GameAssetsProvider.Types.EXTERNAL -> {
                val fileName = getMainObbFileName()
                path = Environment.getExternalStorageDirectory()
                    .toString() + "/" + "android" + "/" + "obb" + "/"
                val app: App = App.getApp()
                path += app.packageName + "/" + fileName
            }
            GameAssetsProvider.Types.GOOGLE_PLAY_ASSET_DELIVERY -> {
                path = mPlayAssetDeliveryService?.assetsPathList ?: ""
            }
            GameAssetsProvider.Types.INTERNAL_APK -> {
                path = getMainObbFileName()
            }
        }
        return path
    }
}
