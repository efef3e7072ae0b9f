package tech.jalvalor.cracklertbsdk.vast4

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.trackers.RetryingUrlPinger

/** Calls a tracker URL, its VAST macros filled from the context when one is given; failures are dropped. */
internal suspend fun String.fire(context: VastAdContext? = null) {
    // Without a context, the URL is fired as is, with its macros unfilled.
    val url = context?.let { VastMacros.replaceMacros(this, VastMacros.buildMacroMap(it)) } ?: this
    // A blank URL, before or after filling, sends no request.
    if (url.isNotBlank()) RetryingUrlPinger(url, Ref.IntRef(), 2).pingWithRetry()
}
