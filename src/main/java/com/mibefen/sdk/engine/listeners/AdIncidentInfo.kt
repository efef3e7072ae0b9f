package com.mibefen.sdk.engine.listeners

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

/** The ad an analysis is about: its format, the mediation's ad object, and the network that filled it. */
data class AdIncidentInfo(val adFormat: AdFormat?, val view: Any?, val mediation: AdSdk, val adNetwork: AdSdk)
