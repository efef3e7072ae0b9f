/*
 * Bundles one cached ad with its SSP and metadata; expiryTime is compared with
 * System.currentTimeMillis to decide expiry.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.CrackleAd

data class CacheAd(
	val ssp: String,
	val adUnitInfo: AdUnitInfo,
	val ad: Any,
	val expiryTime: Long,
	val crackleAd: CrackleAd,
	val inHouseInfo: AdPlacement?,
	val adRequestId: String,
	val adFormat: AdFormat,
	val isAddOnFormat: Boolean
)
