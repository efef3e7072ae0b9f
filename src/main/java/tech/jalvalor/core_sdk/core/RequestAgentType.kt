package tech.jalvalor.core_sdk.core

/**
 * The mediation platform a [RequestAgent] comes from: ironSource LevelPlay or AdMob.
 */
enum class RequestAgentType {
    /**
     * A Kotlin enum: renaming or reordering entries changes their names and ordinals.
     */
    IS,
    AdMob
}
