// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): the base of a network
// adapter's rewarded video (com.ironsource.adapters.<network>.rewarded.<Name>RewardedAdapter), which LevelPlay
// makes with the network's settings for each load, after asking it for its bidding data.
package com.unity3d.mediation.adapters.levelplay;

import android.content.Context;
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.bidding.BiddingDataCallback;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.unity3d.mediation.LevelPlay;

@SuppressWarnings("rawtypes")
public abstract class LevelPlayBaseRewardedVideo<Network extends LevelPlayBaseAdapter> extends BaseRewardedVideo {
    private final NetworkSettings networkSettings;

    public LevelPlayBaseRewardedVideo(NetworkSettings networkSettings) {
        super(networkSettings);
        this.networkSettings = networkSettings;
    }

    /** The network's adapter that LevelPlay started, null before. */
    @SuppressWarnings("unchecked")
    public Network getNetworkAdapter() {
        return (Network) LevelPlay.networkAdapter(networkSettings.getProviderName());
    }

    public abstract void collectBiddingData(AdData adData, Context context, BiddingDataCallback biddingDataCallback);
}
