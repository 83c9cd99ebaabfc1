package com.quanevo.analytics.AppAnalytics.Events;

import android.content.Context;

import com.quanevo.analytics.AnalyticsWrapper;

/** Stand-in for the analytics library's first-start event (not served). */
public class FirstStartEvent {
    private final Context context;
    private final String versionCode, versionName;

    public FirstStartEvent(Context context, String versionCode, String versionName) {
        this.context = context;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public void sendEvent() {
        AnalyticsWrapper.sendEvent(context, "FirstStart", versionCode, versionName);
    }
}
