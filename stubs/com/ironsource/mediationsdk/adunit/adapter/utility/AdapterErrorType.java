// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): the kinds of load
// failure an adapter reports.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public enum AdapterErrorType {
    ADAPTER_ERROR_TYPE_NO_FILL,
    ADAPTER_ERROR_TYPE_INTERNAL,
    ADAPTER_ERROR_TYPE_AD_EXPIRED
}
