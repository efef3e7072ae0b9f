package io.tormera.sdk

class ItemProcessor(
    private val items: List<Reward2>,
    private val host: AdManager
) {

    // Marks each item and hands it to the repository, one after another.
    suspend fun processItems() {
        // Items are flagged before processing and handled sequentially; a throwing process call
        // stops the remaining items.
        items.forEach { item ->
            item.wasInstallOpportunityTracked = true
            host.repositoryHolder.repository().process(item)
        }
    }
}
