// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): how a bidding adapter
// hands LevelPlay its bidding data (the network's token) for the auction.
package com.ironsource.mediationsdk.bidding;

import java.util.Map;

public interface BiddingDataCallback {
    void onSuccess(Map<String, Object> biddingData);

    void onFailure(String error);
}
