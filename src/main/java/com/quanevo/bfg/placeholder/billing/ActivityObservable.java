package com.quanevo.bfg.placeholder.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each lifecycle call of the activity to every observer, in the order they were added.
 */
public class ActivityObservable {
    private final List<ActivityObserver> observers = new ArrayList<>();

    /** The activity whose lifecycle the observers follow; they reach it on their own. */
    public ActivityObservable(Activity activity) {
    }

    public void addObserver(ActivityObserver observer) {
        observers.add(observer);
    }

    public List<ActivityObserver> getObservers() {
        return observers;
    }

    public void onCreate() { for (ActivityObserver o : observers) o.onCreate(); }
    public void onStart() { for (ActivityObserver o : observers) o.onStart(); }
    public void onResume() { for (ActivityObserver o : observers) o.onResume(); }
    public void onPause() { for (ActivityObserver o : observers) o.onPause(); }
    public void onStop() { for (ActivityObserver o : observers) o.onStop(); }
    public void onDestroy() { for (ActivityObserver o : observers) o.onDestroy(); }
    public void onNewIntent(Intent intent) { for (ActivityObserver o : observers) o.onNewIntent(intent); }

    /** True when any observer handled Back. */
    public boolean onBackPressed() {
        boolean handled = false;
        for (ActivityObserver o : observers) handled |= o.onBackPressed();
        return handled;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityObserver o : observers) o.onActivityResult(requestCode, resultCode, data);
    }
}
