// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.mediation;

/** A loaded ad: its unit, format, the network that filled it and what its impression earns (USD). */
public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String networkName;
    private final double revenue;
    private final String revenuePrecision;
    private final String creativeId;

    /**
     * MAX's MaxAd is an interface that the SDK implements; this public constructor exists only in
     * the stub.
     */
    public MaxAd(String adUnitId, MaxAdFormat format, String networkName, double revenue, String revenuePrecision, String creativeId) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.networkName = networkName;
        this.revenue = revenue;
        this.revenuePrecision = revenuePrecision;
        this.creativeId = creativeId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return networkName;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public String toString() {
        return "MaxAd(" + format.getLabel() + ", " + adUnitId + ", " + networkName + ", " + revenue + " " + revenuePrecision + ")";
    }
}
