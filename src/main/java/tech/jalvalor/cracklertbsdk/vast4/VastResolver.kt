/*
 * Turns ad markup into resolved ads. It parses the markup, then follows each wrapper's ad tag URI
 * over HTTP until it reaches an inline ad or the depth limit. resolveAdm calls resolveResponse,
 * which calls resolveAd for each ad. resolveAd recurses through wrappers, and on the way back
 * mergeWrapper places each wrapper's impressions, tracking, clicks, verifications and extensions
 * before the inner ad's. One errors list is threaded through the whole call tree and collects
 * failure records instead of throwing; a wrapper failure also sends that wrapper's error URLs with
 * a VAST error code.
 */
package tech.jalvalor.cracklertbsdk.vast4

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The device IP and user agent are sent as headers only when useDeviceHeaders is true and the
 * value is non-null. maxWrapperDepth is compared with the zero-based depth: with 5, wrappers at
 * depths 0 to 4 are fetched, and a wrapper met at depth 5 is rejected with 302.
 */
class VastResolver(
    private val useDeviceHeaders: Boolean = false,
    private val deviceIp: String? = null,
    private val deviceUserAgent: String? = null,
    private val maxWrapperDepth: Int = 5,
) {
    private val parser = VastParser()
    /**
     * Reports wrapper failures by sending the wrapper's error URLs with code 301, 302 or 303.
     */
    @JvmField internal val errorTracker = VastUrlDispatcher()
    /**
     * Used for both the connect and the read timeout, so each phase may take up to 30 seconds.
     */
    private val timeoutMs = 30_000

    /**
     * Returns the body stream of a GET to the trimmed URL and wraps every failure in a
     * VastFetchException. Any final status from 200 to 399 is accepted.
     */
    private fun openStream(url: String): InputStream {
        val trimmed = url.trim()
        if (trimmed.isBlank()) {
            throw VastFetchException(url = url, cause = IllegalArgumentException("Blank URL"))
        }
        val connection = try {
            (URL(trimmed).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                if (useDeviceHeaders) {
                    deviceIp?.let { setRequestProperty("X-Device-IP", it) }
                    deviceUserAgent?.let { setRequestProperty("X-Device-User-Agent", it) }
                }
            }
        } catch (t: Throwable) {
            throw VastFetchException(url = trimmed, cause = t)
        }
        // Reading responseCode is what actually sends the request; if it fails, the connection is
        // closed before the exception is rethrown.
        val responseCode = runCatching { connection.responseCode }.getOrElse { t ->
            connection.disconnect()
            throw VastFetchException(url = trimmed, cause = t)
        }
        // An out-of-range status is reported with its code and no cause, for example 404 or 500.
        if (responseCode !in 200..399) {
            connection.disconnect()
            throw VastFetchException(url = trimmed, statusCode = responseCode)
        }
        return try {
            connection.inputStream ?: throw IllegalStateException("Null input stream")
        } catch (t: Throwable) {
            throw VastFetchException(url = trimmed, statusCode = responseCode, cause = t)
        }
    }

    /**
     * Returns an inline ad directly at any depth, or follows a wrapper recursively. depth counts
     * the wrappers already followed above this ad. On failure it records an error, sends error
     * URLs where a wrapper exists, and returns null.
     */
    private fun resolveAd(
        ad: VastAd,
        context: VastAdContext,
        depth: Int,
        errors: MutableList<Any>,
    ): ResolvedVastAd? {
        val inline = ad.inline
        if (inline != null) {
            // Inline extensions are parsed with layer 0 however deeply the inline ad is nested;
            // wrapper layers are supplied later by mergeWrapper.
            val (parsedExtensions, adVerifications) = VastExtensionParser.parseExtensions(0, inline.extensions)
            // A creative that has both companionAds and linear parts is fed into both splits.
            val companionsWith = inline.creatives.filter { it.companionAds != null }
            val linearWith = inline.creatives.filter { it.linear != null }
            val (cResource, cNoResource) = CreativePartitions.partitionByNonLinearResource(companionsWith)
            val (iResource, iNoResource) = CreativePartitions.partitionByLinearResource(linearWith)
            // The wrapper-only fields start empty so that each enclosing wrapper can put its own
            // entries in front of them.
            return ResolvedVastAd(
                vastAd = ad,
                inline = inline,
                collectedImpressions = inline.impressions,
                collectedErrorUrls = inline.errorUrls,
                collectedVerifications = inline.adVerifications + adVerifications,
                viewableImpression = inline.viewableImpression,
                wrapperClickThrough = null,
                wrapperLinearTrackingEvents = emptyList(),
                wrapperNonLinearTrackingEvents = emptyList(),
                wrapperCompanionTrackingEvents = emptyMap(),
                collectedExtensions = parsedExtensions,
                wrapperVideoClicks = emptyList(),
                companionsWithResource = cResource,
                companionsWithoutResource = cNoResource,
                iconsWithResource = iResource,
                iconsWithoutResource = iNoResource,
            )
        }
        // An ad with neither inline nor wrapper returns null with no error here; resolveResponse
        // records InvalidAd for it.
        val wrapper = ad.wrapper ?: return null
        // The depth limit is checked before any network call, so the rejected wrapper's URI is
        // never fetched.
        if (depth >= maxWrapperDepth) {
            // VAST error 302: wrapper limit reached
            errorTracker.sendErrorUrls(wrapper.errorUrls, 302, context)
            errors.add(WrapperDepthExceeded(maxWrapperDepth, wrapper.vastAdTagUri))
            return null
        }
        if (wrapper.vastAdTagUri.isBlank()) {
            errorTracker.sendErrorUrls(wrapper.errorUrls, 301, context)
            errors.add(WrapperMissingAdTagUri(ad.id))
            return null
        }
        // The macro map is rebuilt from the shared context for every wrapper hop.
        val resolvedUri = try {
            val macros = VastMacros.buildMacroMap(context)
            VastMacros.replaceMacros(wrapper.vastAdTagUri, macros)
        } catch (t: Throwable) {
            errors.add(UnexpectedError("macro-substitution:${wrapper.vastAdTagUri}", t))
            wrapper.vastAdTagUri // fall back to the raw URI rather than crashing
        }
        try {
            val stream = openStream(resolvedUri)
            val parsed = parser.parse(stream)
            return when (parsed) {
                is VastSuccess -> {
                    // Only the first ad of the fetched response is followed; any further ads in it
                    // are ignored.
                    val firstAd = parsed.response.ads.firstOrNull()
                    if (firstAd == null) {
                        // VAST error 303: no ads after following the wrapper
                        errorTracker.sendErrorUrls(wrapper.errorUrls, 303, context)
                        errors.add(EmptyVastResponse(resolvedUri))
                        null
                    } else {
                        val wrappedAd = firstAd
                        // The recursion shares the same context and errors list, one level deeper.
                        val resolved = resolveAd(wrappedAd, context, depth + 1, errors)
                        if (resolved != null) {
                            // Passing depth + 1 makes it the layer for this wrapper's extensions.
                            // For a chain wrapper A, then wrapper B, then inline, A gets layer 1,
                            // B gets layer 2 and the inline gets 0, and A's lists come first.
                            mergeWrapper(wrapper, resolved, depth + 1)
                        } else {
                            // The inner level has already recorded its own error, so one failure
                            // gives one extra record for each enclosing wrapper.
                            errors.add(WrapperResolutionFailed(resolvedUri, depth + 1, null))
                            null
                        }
                    }
                }
                is VastFailure -> {
                    // A wrapped response that cannot be parsed is reported to the wrapper as 301.
                    errorTracker.sendErrorUrls(wrapper.errorUrls, 301, context)
                    errors.add(parsed.error.toVastResponse(resolvedUri))
                    null
                }
                // the parser answers only VastSuccess or VastFailure
                else -> null
            }
        } catch (e: VastFetchException) {
            errorTracker.sendErrorUrls(wrapper.errorUrls, 301, context)
            errors.add(NetworkError(e.url, e.statusCode, e.cause))
            return null
        } catch (t: Throwable) {
            errorTracker.sendErrorUrls(wrapper.errorUrls, 301, context)
            errors.add(WrapperResolutionFailed(resolvedUri, depth + 1, t))
            return null
        }
    }

    /**
     * Each top-level ad is resolved on its own from depth 0, so one failing ad does not drop the
     * others. Output keeps input order, minus the ads that failed.
     */
    private fun resolveResponse(response: VastBase, context: VastAdContext, errors: MutableList<Any>): List<ResolvedVastAd> {
        return when (response) {
            is VastSuccess -> {
                if (response.response.ads.isEmpty()) {
                    // An empty response is recorded, and resolution continues with an empty list.
                    errors.add(EmptyVastResponse("adm"))
                }
                response.response.ads.mapNotNull { ad ->
                    try {
                        val resolved = resolveAd(ad, context, 0, errors)
                        // InvalidAd is added only for ads that carry neither an inline nor a
                        // wrapper part; other null results were recorded inside resolveAd.
                        if (resolved == null && ad.inline == null && ad.wrapper == null) {
                            errors.add(InvalidAd(ad.id))
                        }
                        resolved
                    } catch (t: Throwable) {
                        errors.add(AdResolutionFailed(ad.id, t))
                        null
                    }
                }
            }
            is VastFailure -> {
                errors.add(response.error.toVastResponse("adm"))
                emptyList()
            }
            else -> emptyList()
        }
    }

    /**
     * Each call uses a fresh context and errors list. Any exception from parsing or resolution
     * becomes UnexpectedError with no ads, even if some ads had already resolved.
     */
    fun resolveAdm(adm: String): VastLoadResult {
        val context = VastAdContext()
        val errors = mutableListOf<Any>()
        return try {
            val parseResult = parser.parseAdm(adm)
            val ads = resolveResponse(parseResult, context, errors)
            VastLoadResult(ads = ads, errors = errors)
        } catch (t: Throwable) {
            errors.add(UnexpectedError("adm", t))
            VastLoadResult(ads = emptyList(), errors = errors)
        }
    }

    companion object {
        /**
         * Combines a wrapper with its resolved inner ad. For each list, this wrapper's entries go
         * first and the inner ones follow. Single values from the inner ad win when present. depth
         * is the layer number used for this wrapper's extensions.
         */
        private fun mergeWrapper(wrapper: WrapperAd, resolved: ResolvedVastAd, depth: Int): ResolvedVastAd {
            val linearTrackingEvents = wrapper.creatives.flatMap { it.linear?.trackingEvents.orEmpty() }
            val nonLinearTrackingEvents = wrapper.creatives.flatMap { it.nonLinears?.trackingEvents.orEmpty() }
            val videoClicksList = wrapper.creatives.mapNotNull { it.linear?.videoClicks }
            // Companions without tracking events are dropped, and the rest are grouped by id with
            // their event lists joined. For example, two companions with id a give one entry a
            // holding both lists.
            val companions = wrapper.creatives.flatMap { it.companionAds?.companions.orEmpty() }
                .filter { it.trackingEvents.isNotEmpty() }
            val companionTracking = companions
                .groupBy { it.id }
                .mapValues { (_, companions) -> companions.flatMap { it.trackingEvents } }
                .toMutableMap()

            val (wExt, wVer) = VastExtensionParser.parseExtensions(depth, wrapper.extensions)

            val mergedCompTracking = companionTracking.toMutableMap()
            // The inner ad's companion tracking is appended after this wrapper's for the same id.
            // For example, outer a:[e1] with inner a:[e2], b:[e3] gives a:[e1,e2], b:[e3].
            for ((id, events) in resolved.wrapperCompanionTrackingEvents) {
                val existing = mergedCompTracking[id]
                mergedCompTracking[id] = if (existing != null) existing + events else events
            }

            // The wrapper's own creatives are split the same way as an inline ad's, and the
            // results are put before the inner results.
            val cWith = wrapper.creatives.filter { it.companionAds != null }
            val iWith = wrapper.creatives.filter { it.linear != null }
            val (iResource, iNoResource) = CreativePartitions.partitionByLinearResource(iWith)
            val (cResource, cNoResource) = CreativePartitions.partitionByNonLinearResource(cWith)

            return ResolvedVastAd(
                vastAd = resolved.vastAd,
                inline = resolved.inline,
                collectedImpressions = wrapper.impressions + resolved.collectedImpressions,
                collectedErrorUrls = wrapper.errorUrls + resolved.collectedErrorUrls,
                collectedVerifications = wrapper.adVerifications + wVer + resolved.collectedVerifications,
                viewableImpression = resolved.viewableImpression ?: wrapper.viewableImpression,
                wrapperClickThrough = resolved.wrapperClickThrough ?: firstClickThrough(wrapper.creatives),
                wrapperLinearTrackingEvents = linearTrackingEvents + resolved.wrapperLinearTrackingEvents,
                wrapperNonLinearTrackingEvents = nonLinearTrackingEvents + resolved.wrapperNonLinearTrackingEvents,
                wrapperCompanionTrackingEvents = mergedCompTracking,
                collectedExtensions = wExt + resolved.collectedExtensions,
                wrapperVideoClicks = videoClicksList + resolved.wrapperVideoClicks,
                companionsWithResource = cResource + resolved.companionsWithResource,
                companionsWithoutResource = cNoResource + resolved.companionsWithoutResource,
                iconsWithResource = iResource + resolved.iconsWithResource,
                iconsWithoutResource = iNoResource + resolved.iconsWithoutResource,
            )
        }

        /**
         * Scans creatives in order. Within each creative, a linear click-through is preferred over
         * companion click-throughs. A companion URL is returned wrapped as ClickThrough(null, it),
         * and null is returned if none is found.
         */
        private fun firstClickThrough(creatives: List<Creative>): ClickThrough? {
            creatives.forEach { creative ->
                creative.linear?.videoClicks?.clickThrough?.let { return it }
                creative.companionAds?.companions?.forEach { companion ->
                    companion.companionClickThrough?.let { return ClickThrough(null, it) }
                }
            }
            return null
        }
    }
}
