/*
 * Converts between the engine's AdAnalysisResult and the adapter-facing VerificationStatus and
 * DirectMediationAdNotVerifyReason enums, in both directions. The mappings are not exact inverses.
 * toNotVerifyReason sends every result outside its three named cases to AD_VALIDATED_ON_DISPLAY,
 * and both TIMEOUT and AD_VALIDATED_ON_DISPLAY map back to ANALYZE_WILL_PERFORM_ON_DISPLAY, so a
 * round trip can change the value.
 */
package p.haeg.mediation

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.mediators.AdAnalysisResult

fun AdAnalysisResult.toNotVerifyReason(): DirectMediationAdNotVerifyReason =
    when (this) {
        AdAnalysisResult.UNSUPPORTED_AD_NETWORK -> DirectMediationAdNotVerifyReason.AD_NETWORK_NOT_SUPPORTED
        AdAnalysisResult.VERSION_MISMATCH -> DirectMediationAdNotVerifyReason.ADAPTER_VERSION_MISMATCH
        AdAnalysisResult.NOT_ANALYZED_HOUSE_CAMPAIGN -> DirectMediationAdNotVerifyReason.NOT_ANALYZED_HOUSE_CAMPAIGN
        else -> DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY
    }

/**
 * The receiver is nullable, so a null result falls into the else branch and gives
 * WAIT_FOR_DIAGNOSING; only ANALYZE_WILL_PERFORM_ON_DISPLAY lets the caller skip waiting.
 */
fun AdAnalysisResult?.toVerificationStatus(): VerificationStatus =
    when (this) {
        AdAnalysisResult.ANALYZE_WILL_PERFORM_ON_DISPLAY -> VerificationStatus.DO_NOT_WAIT
        else -> VerificationStatus.WAIT_FOR_DIAGNOSING
    }

fun VerificationStatus.toAnalysisResult(): AdAnalysisResult? =
    when (this) {
        VerificationStatus.DO_NOT_WAIT -> AdAnalysisResult.ANALYZE_WILL_PERFORM_ON_DISPLAY
        // Passing this null back through toVerificationStatus gives WAIT_FOR_DIAGNOSING again, so
        // that direction of the round trip holds.
        VerificationStatus.WAIT_FOR_DIAGNOSING -> null
    }

fun DirectMediationAdNotVerifyReason.toAnalysisResultFromReason(): AdAnalysisResult =
    when (this) {
        DirectMediationAdNotVerifyReason.TIMEOUT -> AdAnalysisResult.ANALYZE_WILL_PERFORM_ON_DISPLAY
        DirectMediationAdNotVerifyReason.AD_NETWORK_NOT_SUPPORTED -> AdAnalysisResult.UNSUPPORTED_AD_NETWORK
        DirectMediationAdNotVerifyReason.ADAPTER_VERSION_MISMATCH -> AdAnalysisResult.VERSION_MISMATCH
        DirectMediationAdNotVerifyReason.NOT_ANALYZED_HOUSE_CAMPAIGN -> AdAnalysisResult.NOT_ANALYZED_HOUSE_CAMPAIGN
        DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY -> AdAnalysisResult.ANALYZE_WILL_PERFORM_ON_DISPLAY
    }
