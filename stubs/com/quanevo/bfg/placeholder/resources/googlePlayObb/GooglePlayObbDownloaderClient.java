package com.quanevo.bfg.placeholder.resources.googlePlayObb;

import android.util.Log;

/**
 * Stand-in for Google Play's expansion-file (OBB) downloader, a service not served here. Only the
 * GOOGLE asset type uses it, and this build selects GOOGLE_PLAY_ASSET_DELIVERY: it only logs.
 */
public class GooglePlayObbDownloaderClient {
    private static final String TAG = "ObbDownloader";

    public void onCreate() { Log.d(TAG, "onCreate"); }
    public void onStart() { Log.d(TAG, "onStart"); }
    public void onResume() { Log.d(TAG, "onResume"); }
    public void onStop() { Log.d(TAG, "onStop"); }
}
