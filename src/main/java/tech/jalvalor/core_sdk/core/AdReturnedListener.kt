/*
 * Holds one request id, its optional view listeners, and impression and click flags. Each instance
 * gets fresh AtomicBooleans, but copy() shares them, and equality compares them by reference.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

data class AdReturnedListener(
    val requestId: String,
    val crackleAdViewAdListener: CrackleAdViewAdListener? = null,
    val crackleNewAdViewAdListener: CrackleNewAdViewAdListener? = null,
    val isImpressionTriggered: AtomicBoolean = AtomicBoolean(false),
    val isClickTriggered: AtomicBoolean = AtomicBoolean(false),
)
