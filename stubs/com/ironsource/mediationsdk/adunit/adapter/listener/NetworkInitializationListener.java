// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): how an adapter tells
// LevelPlay its network has started.
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface NetworkInitializationListener {
    void onInitSuccess();

    void onInitFailed(int errorCode, String errorMessage);
}
