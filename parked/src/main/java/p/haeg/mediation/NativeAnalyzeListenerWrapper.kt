/*
 * Wraps an optional analyze listener. Each analysis result is forwarded to that listener first.
 * Then, for native-format ads only, the incident's view is handed to the protocol registry; other
 * formats, including a null format, are ignored.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.listeners.AdIncidentInfo
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener
import com.mibefen.sdk.engine.mediators.AdAnalysisResult

class NativeAnalyzeListenerWrapper(
    private val originalListener: AHAnalyzeListener?
) : AHAnalyzeListener {

    override fun onAdAnalyzed(result: AdAnalysisResult, info: AdIncidentInfo) {
        originalListener?.onAdAnalyzed(result, info)
        trackNativeAd(info.adFormat, info.view)
    }

    fun trackNativeAd(adFormat: AdFormat?, adObject: Any?) {
        if (adFormat != AdFormat.NATIVE) return
        AdQualityRegistry.ProtocolRegistry.handleAd(adObject, AdFormat.NATIVE)
    }
}
