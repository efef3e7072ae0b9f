/*
 * Mediation adapter over untyped ads that adds nothing to MediationAdapter.
 */
package p.haeg.mediation

internal class GenericMediationAdapter(mediationParams: MediationParams) :
    MediationAdapter<Any>(mediationParams)
