/*
 * Immutable result holder carrying either response data, an error message, or a loading flag.
 */
package tech.jalvalor.core_sdk.network

data class DataState<T>(
    val data: T? = null,
    val error: String? = null,
    val loading: Boolean = false
) {
    companion object
}
