package io.tormera.sdk

import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers the facade answers its listeners on.
 */
internal class DispatchersProvider {
    val main = Dispatchers.Main
}
