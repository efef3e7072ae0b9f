/*
 * Declares the contract for building an AdAdapter from AdNetworkParams.
 */
package p.haeg.mediation

internal interface AdNetworkHandlerFactory {
    fun createHandler(adNetworkParams: AdNetworkParams): AdAdapter
}
