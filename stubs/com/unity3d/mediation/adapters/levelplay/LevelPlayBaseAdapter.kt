// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): the base of LevelPlay's
// network adapters (com.ironsource.adapters.<network>.<Name>Adapter), which LevelPlay makes by class name, gives
// the app's meta data and starts.
package com.unity3d.mediation.adapters.levelplay

import android.content.Context
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.unity3d.mediation.LevelPlay

abstract class LevelPlayBaseAdapter {
    abstract val adapterVersion: String

    abstract val networkSDKVersion: String

    /** LevelPlay.setAdaptersDebug. */
    val isAdaptersDebugEnabled: Boolean
        get() = LevelPlay.isAdaptersDebugEnabled()

    abstract fun init(adData: AdData, context: Context, networkInitializationListener: NetworkInitializationListener?)

    /** A value set by LevelPlay.setMetaData. */
    open fun setMetaData(key: String?, values: List<String?>?) {}

    open fun isUsingActivityBeforeImpression(adFormat: LevelPlay.AdFormat): Boolean = true
}
