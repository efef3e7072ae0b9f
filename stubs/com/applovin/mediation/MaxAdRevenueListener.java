// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
