/*
 * Passes mediation params to the generic base adapter, typed to Any.
 */
package p.haeg.mediation

class MediationParamsAdapter(mediationParams: MediationParams) :
    BaseMediationAdapter<Any>(mediationParams)
