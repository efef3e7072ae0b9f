package com.mibefen.sdk.engine.mediators

enum class AdAnalysisResult {
    /**
     * Only this value means the analysis goes ahead; the others each name a reason it doesn't.
     */
    ANALYZE_WILL_PERFORM_ON_DISPLAY,
    UNSUPPORTED_AD_NETWORK,
    VERSION_MISMATCH,
    NOT_ANALYZED_HOUSE_CAMPAIGN
}
