/*
 * Serializable record pairing a key with a concurrent queue of Long timestamps, stored under short
 * serial names.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.f2")
data class Quota(
    @SerialName("a")
    val key: String,
    @SerialName("b")
    @Serializable(with = ConcurrentQueueSerializer::class)
    val timestamps: ConcurrentQueueCollection<Long> = ConcurrentQueueCollection()
)
