/*
 * Flags each reward's install click as tracked, then passes it to the manager's handler, one by
 * one in list order.
 */
package io.tormera.sdk

internal suspend fun List<Reward>.processItems(manager: AppStoreManager) {
    forEach { item ->
        item.wasInstallClickTracked = true
        manager.handlerProvider.get().handle(item)
    }
}
