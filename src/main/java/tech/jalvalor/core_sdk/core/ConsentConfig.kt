/*
 * Serializable store of per-ad-unit impression quotas that AdUnitLoader reads, purges and appends
 * to for frequency capping.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.f1")
data class ConsentConfig(
    @SerialName("a")
    @Serializable(CopyOnWriteListSerializer::class)
    val quotas: CopyOnWriteList<Quota> = CopyOnWriteList(),
) {
    override fun toString(): String = "f1(a=$quotas)"

    companion object
}
