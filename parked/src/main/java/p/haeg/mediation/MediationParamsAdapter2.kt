/*
 * Passes MediationParams unchanged to a MediationAdapter<Any> base and adds no members.
 */
package p.haeg.mediation

class MediationParamsAdapter2(mediationParams: MediationParams) :
    MediationAdapter<Any>(
        mediationParams
    )
