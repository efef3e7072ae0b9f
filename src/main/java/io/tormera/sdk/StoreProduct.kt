package io.tormera.sdk

/**
 * The advertised app as its store lists it.
 */
internal data class StoreProduct(val productId: String, val storeName: String, val details: String?)
