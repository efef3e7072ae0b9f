package com.mibefen.sdk.engine.mediators

import com.mibefen.sdk.engine.listeners.AdIncidentInfo

/** Hears the SDK's analysis of each watched ad. */
interface AHAnalyzeListener {
    /**
     * result tells whether the ad will be analysed on display, or why it won't.
     */
    fun onAdAnalyzed(result: AdAnalysisResult, info: AdIncidentInfo)
}
