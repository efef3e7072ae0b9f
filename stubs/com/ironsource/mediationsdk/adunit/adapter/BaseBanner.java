// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): a network's banner,
// made by LevelPlay with the network's settings for each load.
package com.ironsource.mediationsdk.adunit.adapter;

import android.app.Activity;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseBanner<Network extends BaseAdapter> {
    public BaseBanner(NetworkSettings networkSettings) {}

    public abstract void loadAd(AdData adData, Activity activity, ISBannerSize size, BannerAdListener listener);

    public abstract void destroyAd(AdData adData);
}
