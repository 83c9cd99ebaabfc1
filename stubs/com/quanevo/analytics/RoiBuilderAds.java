package com.quanevo.analytics;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the analytics library's ad-revenue reporter (not served): it keeps what it got. */
public class RoiBuilderAds {
    public final List<AdsDataModel> sent = new ArrayList<>();

    public synchronized void sendRevenue(AdsDataModel data) {
        sent.add(data);
    }
}
