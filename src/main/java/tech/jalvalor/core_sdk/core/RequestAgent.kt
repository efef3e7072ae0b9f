package tech.jalvalor.core_sdk.core

/**
 * The request agent an SSP's ad requests carry as "request_agent", set per SSP through
 * AppInfo.setMediationData under "<ssp name>_ra".
 */
data class RequestAgent(
    val type: RequestAgentType,
    val requestAgentId: String
)
