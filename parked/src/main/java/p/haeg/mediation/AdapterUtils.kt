/*
 * Returns the adState of a network's params, or null if the receiver or its params are null.
 */
package p.haeg.mediation

internal fun BaseAdNetwork?.getNetworkDetails() = this?.getAdNetworkParams()?.adState
