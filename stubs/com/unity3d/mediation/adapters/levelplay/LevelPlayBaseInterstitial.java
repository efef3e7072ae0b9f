// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): the base of a network
// adapter's interstitial (com.ironsource.adapters.<network>.interstitial.<Name>InterstitialAdapter), which LevelPlay
// makes with the network's settings for each load, after asking it for its bidding data.
package com.unity3d.mediation.adapters.levelplay;

import android.content.Context;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.bidding.BiddingDataCallback;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.unity3d.mediation.LevelPlay;

@SuppressWarnings("rawtypes")
public abstract class LevelPlayBaseInterstitial<Network extends LevelPlayBaseAdapter> extends BaseInterstitial {
    private final NetworkSettings networkSettings;

    public LevelPlayBaseInterstitial(NetworkSettings networkSettings) {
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
