// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): a network's
// interstitial, made by LevelPlay with the network's settings for each load.
package com.ironsource.mediationsdk.adunit.adapter;

import android.app.Activity;
import android.content.Context;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseInterstitial<Network extends BaseAdapter> {
    public BaseInterstitial(NetworkSettings networkSettings) {}

    public abstract void loadAd(AdData adData, Context context, InterstitialAdListener listener);

    public abstract void showAd(AdData adData, Activity activity, InterstitialAdListener listener);

    public abstract boolean isAdAvailable(AdData adData);

    public void destroyAd(AdData adData) {}
}
