package com.quanevo.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the studio's analytics library and its servers (not served). Nothing leaves the
 * device: every call is logged and kept, in order, as one line in {@link #sent}.
 */
public class AnalyticsWrapper {
    private static final List<String> sent = new ArrayList<>();
    public static Boolean dmaConsent = null;

    static synchronized void keep(String line) {
        Log.d("Analytics", line);
        sent.add(line);
    }

    public static synchronized List<String> getSent() {
        return new ArrayList<>(sent);
    }

    public static synchronized void reset() {
        sent.clear();
        dmaConsent = null;
    }

    public static void onResume(Context context) { keep("onResume"); }
    public static void onPause(Context context) { keep("onPause"); }
    public static void shutdown(Context context) { keep("shutdown"); }

    public static void setDMAConsent(Context context, boolean granted) {
        dmaConsent = granted;
        keep("dmaConsent " + granted);
    }

    public static void sendEvent(Context context, String name, String... values) {
        keep("event " + name + (values.length == 0 ? "" : " " + String.join(" ", values)));
    }

    public static void sendRevenueAds(Context context, AdsDataModel data) {
        keep("revenueAds " + data);
    }

    public static void sendCustomRevenue(Context context, String pricingModel, String receipt, double price,
                                         String currencyCode, String productName, String orderId) {
        keep("customRevenue " + pricingModel + " " + price + " " + currencyCode + " " + productName + " " + receipt + " " + orderId);
    }
}
