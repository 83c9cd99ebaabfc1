package com.quanevo.bfg.placeholder.billing;

import android.content.Intent;

/**
 * A service that follows the game activity's lifecycle through ActivityObservable.
 */
public abstract class ActivityObserver {
    public void onCreate() {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onNewIntent(Intent intent) {}

    /** True when the observer has handled Back. */
    public boolean onBackPressed() { return false; }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
