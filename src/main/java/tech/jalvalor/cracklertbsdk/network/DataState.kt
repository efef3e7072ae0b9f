package tech.jalvalor.cracklertbsdk.network

/** A request's answer or error: the Crackle core's DataState. */
typealias DataState<T> = tech.jalvalor.core_sdk.network.DataState<T>

/** A failed request's state. */
fun <T> tech.jalvalor.core_sdk.network.DataState.Companion.error(message: String): DataState<T> = DataState(error = message)
