package com.quanevo.analytics.AppAnalytics.Events;

import android.content.Context;

import com.quanevo.analytics.AnalyticsWrapper;

/** Stand-in for the analytics library's failed-start event (not served). */
public class FailedStartEvent {
    private final Context context;

    public FailedStartEvent(Context context) {
        this.context = context;
    }

    public void sendEvent() {
        AnalyticsWrapper.sendEvent(context, "FailedStart");
    }
}
