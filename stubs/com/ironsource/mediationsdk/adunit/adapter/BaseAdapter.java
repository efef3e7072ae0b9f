// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): the network adapter
// base that LevelPlay loads by class name and starts (com.unity3d.mediation.LevelPlay is the host).
package com.ironsource.mediationsdk.adunit.adapter;

import android.content.Context;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

public abstract class BaseAdapter {
    public abstract void init(AdData adData, Context context, NetworkInitializationListener listener);

    public abstract String getAdapterVersion();

    public abstract String getNetworkSDKVersion();

    public void setConsent(boolean consent) {}
}
