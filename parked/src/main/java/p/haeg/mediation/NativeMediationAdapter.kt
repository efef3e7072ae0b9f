/*
 * Mediation adapter for native ads over untyped objects, with no behaviour beyond
 * MediationAdapter.
 */
package p.haeg.mediation

class NativeMediationAdapter(mediationParams: MediationParams) :
    MediationAdapter<Any>(mediationParams)
