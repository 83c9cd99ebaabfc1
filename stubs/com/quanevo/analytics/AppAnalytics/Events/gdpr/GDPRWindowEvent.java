package com.quanevo.analytics.AppAnalytics.Events.gdpr;

import android.content.Context;

import com.quanevo.analytics.AnalyticsWrapper;

/** Stand-in for the analytics library's consent-window event (not served). */
public class GDPRWindowEvent {
    private final String name;
    private final Context context;

    public GDPRWindowEvent(String name, Context context) {
        this.name = name;
        this.context = context;
    }

    public void sendEvent() {
        AnalyticsWrapper.sendEvent(context, "GDPRWindow", name);
    }
}
