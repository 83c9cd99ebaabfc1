package com.quanevo.analytics;

/** Stand-in for the analytics library's ad-revenue record (not served). */
public class AdsDataModel {
    public final String source, network, format, placement, currency;
    public final double revenue;

    public AdsDataModel(String source, String network, String format, String placement, double revenue, String currency) {
        this.source = source;
        this.network = network;
        this.format = format;
        this.placement = placement;
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return source + " " + network + " " + format + " " + placement + " " + revenue + " " + currency;
    }
}
