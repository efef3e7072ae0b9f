/*
 * Turns a list of VAST extensions into typed extension objects plus the verification resources
 * found in them. parseExtensions passes each one to parseExtension, which picks a parser by the
 * trimmed, lowercased type. Each parser returns a ParseResult whose value is the extension and
 * whose children are verifications to hoist. Parsers that read XML get a fresh pull parser from
 * createParser, already positioned inside a synthetic root, and scan events until the document
 * ends. Most parsers fall back to an UnknownExtension holding the raw payload when nothing usable
 * is found or parsing throws, so the input is kept rather than lost.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.util.Xml
import java.io.StringReader
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

internal object VastExtensionParser {

    /**
     * Each input extension adds one entry to the first list, in input order, because
     * parseExtension turns its own failures into an UnknownExtension. The second list joins the
     * children of every result, and only AdVerifications extensions fill it.
     */
    fun parseExtensions(
        sourceLayer: Int, extensions: List<Extension>,
    ): Pair<List<VastExtension>, List<Verification>> {
        return try {
            val resultExtensions = mutableListOf<VastExtension>()
            val resultResources = mutableListOf<Verification>()

            extensions.forEach { extension ->
                val result = parseExtension(extension, sourceLayer)
                resultExtensions.add(result.value)
                resultResources.addAll(result.children)
            }

            Pair(resultExtensions, resultResources)
        } catch (_: Throwable) {
            // An error escaping the loop drops both lists together, so a caller never gets
            // extensions without their matching verifications.
            Pair(emptyList(), emptyList())
        }
    }

    private fun parseExtension(extension: Extension, layer: Int): ParseResult {
        return try {
            // Matching ignores case and surrounding spaces, so " ActiveView " selects
            // parseActiveView; a missing or unlisted type goes to unknownExtension.
            when (extension.type?.trim()?.lowercase()) {
                "activeview" -> parseActiveView(extension, layer)
                "pricing" -> parsePricing(extension, layer)
                "blockedcategories" -> parseBlockedCategories(extension, layer)
                "adverifications" -> parseAdVerifications(extension, layer)
                "viewableimpression" -> parseViewableImpression(extension, layer)
                "adtitle" -> parseAdTitle(extension, layer)
                "adservingid" -> parseAdServingId(extension, layer)
                else -> unknownExtension(extension, layer)
            }
        } catch (_: Throwable) {
            // A parser that throws still yields an entry that keeps the raw payload.
            unknownExtension(extension, layer)
        }
    }

    // Wraps the fragment in a root element and positions the parser on its first child event
    private fun createParser(xml: String): XmlPullParser? {
        return try {
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A payload can hold several sibling elements or plain text, which is not a
            // well-formed document on its own; the synthetic root makes it one.
            parser.setInput(StringReader("<root>$xml</root>"))
            // nextTag lands on the root start tag and next moves to the first event inside it: a
            // child tag, text, or the root end tag when the payload is empty. Callers never see
            // the root's start tag but do reach its end tag and END_DOCUMENT.
            parser.nextTag()
            parser.next()
            parser
        } catch (_: Throwable) {
            // Only a failure before that first inner event gives null; malformed XML further in
            // throws later, inside the caller's scan.
            null
        }
    }

    /**
     * Always yields an ActiveViewExtension, never an unknown one. A URL stays null when its
     * Tracking element is missing or blank, or is only reached after a parse error.
     */
    private fun parseActiveView(extension: Extension, layer: Int): ParseResult {
        var measurableImpressionUrl: String? = null
        var viewableImpressionUrl: String? = null

        try {
            val parser = createParser(extension.xmlData) ?: return ParseResult(
                ActiveViewExtension(layer, null, null), emptyList()
            )

            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Tracking") {
                    val event = parser.getAttributeValue(null, "event")
                    val url = parser.nextText().replace("\\s+".toRegex(), "").trim()

                    when (event) {
                        "measurable_impression" -> measurableImpressionUrl = url.ifEmpty { null }
                        "viewable_impression" -> viewableImpressionUrl = url.ifEmpty { null }
                    }
                    // nextText has already left the parser on the Tracking end tag, so the loop
                    // resumes from there without another next. A later Tracking with the same
                    // event overwrites an earlier one.
                    continue
                }

                parser.next()
            }
        } catch (_: Throwable) { }
        // URLs read before an error are kept.
        return ParseResult(
            ActiveViewExtension(layer, measurableImpressionUrl, viewableImpressionUrl), emptyList()
        )
    }

    /**
     * Names match case-sensitively, so "Start", a null name or an unlisted name all map to
     * OTHER_AD_INTERACTION, the same value that "otherAdInteraction" gives.
     */
    fun parseTrackingEvent(name: String?): TrackingEventType {
        return try {
            when (name) {
                "creativeView" -> TrackingEventType.CREATIVE_VIEW
                "start" -> TrackingEventType.START
                "firstQuartile" -> TrackingEventType.FIRST_QUARTILE
                "midpoint" -> TrackingEventType.MIDPOINT
                "thirdQuartile" -> TrackingEventType.THIRD_QUARTILE
                "interactiveStart" -> TrackingEventType.INTERACTIVE_START
                "complete" -> TrackingEventType.COMPLETE
                "mute" -> TrackingEventType.MUTE
                "unmute" -> TrackingEventType.UNMUTE
                "pause" -> TrackingEventType.PAUSE
                "resume" -> TrackingEventType.RESUME
                "rewind" -> TrackingEventType.REWIND
                "skip" -> TrackingEventType.SKIP
                "playerExpand" -> TrackingEventType.PLAYER_EXPAND
                "playerCollapse" -> TrackingEventType.PLAYER_COLLAPSE
                "acceptInvitation" -> TrackingEventType.ACCEPT_INVITATION
                "close" -> TrackingEventType.CLOSE
                "closeLinear" -> TrackingEventType.CLOSE_LINEAR
                "error" -> TrackingEventType.ERROR
                "progress" -> TrackingEventType.PROGRESS
                "verificationNotExecuted" -> TrackingEventType.VERIFICATION_NOT_EXECUTED
                "loaded" -> TrackingEventType.LOADED
                "otherAdInteraction" -> TrackingEventType.OTHER_AD_INTERACTION
                else -> TrackingEventType.OTHER_AD_INTERACTION
            }
        } catch (_: Throwable) {
            TrackingEventType.OTHER_AD_INTERACTION
        }
    }

    /**
     * The same list is both the extension's content and the result's children, so parseExtensions
     * also adds these verifications to its own list. An unusable payload gives an empty list
     * rather than an unknown extension.
     */
    private fun parseAdVerifications(extension: Extension, layer: Int): ParseResult {
        val verifications = mutableListOf<Verification>()

        try {
            val parser = createParser(extension.xmlData) ?: return ParseResult(
                PromotedVerification(layer, verifications), verifications
            )

            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Verification") {
                    // parseVerification returns with the parser already past the closing
                    // Verification tag, so the scan continues without calling next. A Verification
                    // that fails to parse is dropped.
                    parseVerification(parser)?.let(verifications::add)
                    continue
                }

                parser.next()
            }
        } catch (_: Throwable) { }

        // Verifications read before an error are kept.
        return ParseResult(PromotedVerification(layer, verifications), verifications)
    }

    /**
     * Expects the parser on a Verification start tag, reads until the matching end tag, then steps
     * one event past it. Any exception discards the whole Verification, including resources
     * already read, and gives null.
     */
    private fun parseVerification(parser: XmlPullParser): Verification? {
        try {
            val javaScriptResources = mutableListOf<JavaScriptResource>()
            val executableResources = mutableListOf<ExecutableResource>()
            val trackingEvents = mutableListOf<TrackingEvent>()

            // A missing vendor becomes an empty string.
            val vendor = parser.getAttributeValue(null, "vendor").orEmpty()
            var verificationParameters: String? = null
            parser.next()

            while (parser.eventType != XmlPullParser.END_TAG || parser.name != "Verification") {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "VerificationParameters" -> {
                            // Blank parameters become null. There is no continue here, so the
                            // parser, now on the end tag, falls into the skip block below.
                            verificationParameters = parser.nextText().trim().ifEmpty { null }
                        }

                        "JavaScriptResource" -> {
                            val apiFramework = parser.getAttributeValue(null, "apiFramework").orEmpty()
                            val browserOptional = parser
                                .getAttributeValue(null, "browserOptional")
                                ?.toBooleanStrictOrNull() ?: false

                            javaScriptResources.add(
                                JavaScriptResource(
                                    apiFramework = apiFramework, browserOptional = browserOptional,
                                    uri = parser.nextText().trim()
                                )
                            )

                            // nextText leaves the parser on the resource's end tag, and the outer
                            // loop then steps past it.
                            continue
                        }

                        "ExecutableResource" -> {
                            executableResources.add(
                                ExecutableResource(
                                    apiFramework = parser.getAttributeValue(null, "apiFramework").orEmpty(),
                                    type = parser.getAttributeValue(null, "type"),
                                    uri = parser.nextText().trim()
                                )
                            )

                            continue
                        }

                        "TrackingEvents" -> {
                            // Steps into the TrackingEvents children; the inner loop stops on its
                            // closing tag.
                            parser.next()

                            while (parser.eventType != XmlPullParser.END_TAG || parser.name != "TrackingEvents") {
                                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Tracking") {
                                    val event = parser.getAttributeValue(null, "event")
                                    val offset = parser.getAttributeValue(null, "offset")
                                    // The event name goes through parseTrackingEvent, so unknown
                                    // names become OTHER_AD_INTERACTION; offset is kept as raw
                                    // text or null.
                                    val uri = parser.nextText().trim()

                                    trackingEvents.add(
                                        TrackingEvent(
                                            event = parseTrackingEvent(event),
                                            offset = offset, uri = uri
                                        )
                                    )

                                    continue
                                }

                                parser.next()
                            }

                            // The parser sits on the TrackingEvents end tag, which the outer loop
                            // passes with next.
                            continue
                        }
                    }

                    // Skip an unrecognized element together with all of its children
                    try {
                        // Elements already consumed, such as VerificationParameters, arrive here
                        // on their end tag and go straight back to the loop; only an unrecognized
                        // start tag is skipped.
                        if (parser.eventType != XmlPullParser.START_TAG) continue

                        // Depth counts open elements so the loop stops on the matching end tag.
                        // For <Foo><Bar/></Foo>, Bar's start raises it to 2, Bar's end lowers it
                        // to 1 and Foo's end lowers it to 0.
                        var depth = 1
                        while (depth != 0) {
                            when (parser.next()) {
                                XmlPullParser.START_TAG -> depth++
                                XmlPullParser.END_TAG -> depth--
                            }
                        }
                    } catch (_: Throwable) { }

                    continue
                }

                parser.next()
            }

            // Steps past the closing Verification tag, as parseAdVerifications expects.
            parser.next()

            return Verification(
                vendor = vendor, trackingEvents = trackingEvents,
                executableResources = executableResources, javaScriptResources = javaScriptResources,
                verificationParameters = verificationParameters
            )
        } catch (_: Throwable) { }
        return null
    }

    private fun parseBlockedCategories(extension: Extension, layer: Int): ParseResult {
        val categories = mutableListOf<BlockedAdCategory>()

        try {
            // Without a parser the payload is kept as an unknown extension.
            val parser = createParser(extension.xmlData) ?: return unknownExtension(extension, layer)
            // Tag names are lowercased before lookup, so <BlockedAdCategory> and <category> both
            // match.
            val validTags = setOf("category", "blockedadcategory", "blockedcategory")

            while (true) {
                if (parser.eventType == XmlPullParser.START_TAG &&
                    parser.name.lowercase() in validTags
                ) {
                    // A missing authority becomes an empty string; a category with blank text is
                    // skipped.
                    val authority = parser.getAttributeValue(null, "authority").orEmpty()
                    val content = parser.nextText().trim()
                    if (content.isNotEmpty()) categories.add(
                        BlockedAdCategory(authority, content)
                    )
                    continue
                }

                // The end check comes after the tag check, so the loop exits only once the whole
                // document has been read.
                if (parser.eventType == XmlPullParser.END_DOCUMENT) break
                parser.next()
            }
        } catch (_: Exception) { }
        return when {
            // A payload with no usable category is kept as an unknown extension instead of giving
            // an empty list.
            categories.isEmpty() -> unknownExtension(extension, layer)
            else -> ParseResult(BlockedCategoriesExtension(layer, categories), emptyList())
        }
    }

    /**
     * Keeps the type exactly as given, not trimmed or lowercased.
     */
    private fun unknownExtension(extension: Extension, layer: Int): ParseResult {
        return ParseResult(UnknownExtension(layer, extension.type, extension.xmlData), emptyList())
    }

    private fun parsePricing(extension: Extension, layer: Int): ParseResult {
        // These defaults apply when the Pricing element lacks the attribute.
        var model = PricingModel.CPM
        var priceCurrency = "USD"
        var rawPrice: String
        return try {
            val parser = createParser(extension.xmlData)
            var foundPricing = false
            var price = 0.0

            while (parser != null && parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Pricing") {
                    // The model attribute is uppercased and matched against PricingModel names, so
                    // "cpm" gives CPM; a missing or unmatched name also gives CPM.
                    model = runCatching {
                        PricingModel.valueOf(
                            parser
                                .getAttributeValue(null, "model")
                                ?.uppercase() ?: "CPM",
                        )
                    }.getOrDefault(PricingModel.CPM)
                    priceCurrency = parser.getAttributeValue(null, "currency") ?: "USD"
                    rawPrice = parser.nextText()
                    // Only the first Pricing element is read. Price text that is not a number
                    // gives 0.0 but still produces a PricingExtension.
                    price = rawPrice.trim().toDoubleOrNull() ?: 0.0
                    foundPricing = true
                    break
                }
                parser.next()
            }

            // Without a <Pricing> element the payload itself is read as the price
            if (!foundPricing) {
                // A payload of "2.5" gives price 2.5 with CPM and USD, while text that is not a
                // number falls back to an unknown extension.
                price = extension.xmlData.trim().toDoubleOrNull()
                    ?: return unknownExtension(extension, layer)
            }
            ParseResult(PricingExtension(model, priceCurrency, price, layer), emptyList())
        } catch (_: Exception) {
            unknownExtension(extension, layer)
        }
    }

    /**
     * Returns a ViewableImpressionExtension even when no matching element is found; only a missing
     * parser or an exception gives an unknown extension.
     */
    private fun parseViewableImpression(
        extension: Extension,
        layer: Int
    ): ParseResult {
        return try {
            val parser = createParser(extension.xmlData)
                ?: return unknownExtension(extension, layer)
            var id: String? = null
            val viewable = mutableListOf<String>()
            val notViewable = mutableListOf<String>()
            val viewUndetermined = mutableListOf<String>()

            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "ViewableImpression" -> {
                            // With several ViewableImpression elements, the last id read wins.
                            id = parser.getAttributeValue(null, "id")
                            // Steps into the element's children instead of skipping them.
                            parser.next()
                            continue
                        }

                        "Viewable" -> {
                            // nextText leaves the parser on the end tag, and continue lets the
                            // loop move past it.
                            viewable.add(parser.nextText().trim())
                            continue
                        }

                        "NotViewable" -> {
                            notViewable.add(parser.nextText().trim())
                            continue
                        }

                        "ViewUndetermined" -> {
                            viewUndetermined.add(parser.nextText().trim())
                            continue
                        }
                    }
                }

                parser.next()
            }
            // Blank URLs are dropped here rather than when they are read.
            ParseResult(
                ViewableImpressionExtension(
                    ViewableImpression(
                        id = id,
                        viewableUrls = viewable.filter(String::isNotEmpty),
                        notViewableUrls = notViewable.filter(String::isNotEmpty),
                        viewUndeterminedUrls = viewUndetermined.filter(String::isNotEmpty),
                    ),
                    layer,
                ),
                emptyList(),
            )
        } catch (_: Exception) {
            unknownExtension(extension, layer)
        }
    }

    private fun parseAdTitle(extension: Extension, layer: Int): ParseResult {
        return try {
            // The payload is taken as plain text, not parsed as XML, so any markup in it is kept.
            // "  My Ad " becomes "My Ad", and a blank payload gives an unknown extension.
            val value = extension.xmlData.trim()
            if (value.isEmpty()) return unknownExtension(extension, layer)
            ParseResult(AdTitleExtension(value, layer), emptyList())
        } catch (_: Throwable) {
            unknownExtension(extension, layer)
        }
    }

    private fun parseAdServingId(extension: Extension, layer: Int): ParseResult {
        return try {
            // Read the same way as the ad title: the raw text is trimmed, and a blank payload is
            // kept as an unknown extension.
            val value = extension.xmlData.trim()
            if (value.isEmpty()) return unknownExtension(extension, layer)
            ParseResult(AdServingIdExtension(value, layer), emptyList())
        } catch (_: Throwable) {
            unknownExtension(extension, layer)
        }
    }
}
