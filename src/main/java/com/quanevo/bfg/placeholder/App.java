package com.quanevo.bfg.placeholder;

import android.app.Application;

import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.analytics.RoiBuilderAds;

public class App extends Application {
    private static App app;
    public RoiBuilderAds roiBuilderAds;

    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        roiBuilderAds = new RoiBuilderAds();
    }

    /**
     * Hands the player's consent (DMA) to the analytics library.
     */
    public void initDMASystem(boolean granted) {
        AnalyticsWrapper.setDMAConsent(this, granted);
    }
}
