/*
 * Turns VAST XML, given as a string or a stream, into a VastResponse tree and returns it wrapped
 * in VastSuccess, or returns a VastFailure instead of throwing. Both entry points first clean the
 * text, then build a pull parser whose next() fails on truncated markup, and hand it to parseVast
 * while it sits on the root start tag. Each parseX method is entered on its element's START_TAG
 * and is expected to return on that element's END_TAG, so the caller's loop continues at the next
 * sibling. Unknown children are passed over by skipElement, and most failures inside a child fall
 * back to defaults or drop only that child. The single parser is state shared by every call, so
 * attributes have to be read before any text read moves the parser off the start tag.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.InputStream
import java.io.StringReader

/**
 * Besides the compiled ampersand pattern, an instance keeps no state between calls, and each call
 * builds its own parser, so one instance can parse several documents one after another.
 */
class VastParser {

    /**
     * Matches an '&' that does not start one of the five predefined XML entities or a numeric
     * character reference. For example, "a&b" matches at the '&', while "&amp;", "&#38;" and
     * "&#x26;" do not match and are left unchanged.
     */
    private val ampersandRegex = Regex("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)")

    /**
     * Entry point: parse VAST from a raw XML string and return [VastBase] wrapping the result,
     * failure cases are captured as [VastFailure].
     * @param adm Raw XML string of the VAST response.
     * @return [VastBase] wrapping either a parsed [VastResponse] or a [VastFailure] exception.
     */
    fun parseAdm(adm: String?): VastBase {
        // The outer catch wraps the inner one as a last resort, so every path ends in a returned
        // VastBase and no exception leaves this method.
        try {
            // Null, empty or whitespace-only input, for example "  \n", gives EmptyAdmException
            // before any parser is built.
            if (adm.isNullOrBlank()) return VastFailure(EmptyAdmException())

            return try {
                // Sanitizing comes before parsing because a bare '&', for example in a URL query
                // such as "a=1&b=2", would otherwise make the pull parser reject the whole
                // document.
                val parser = buildParser { setInput(StringReader(sanitizeXml(adm))) }
                // Moves from START_DOCUMENT onto the root START_TAG, which parseVast expects as
                // the current event. Non-whitespace text before the root makes nextTag throw, and
                // that lands in the XmlPullParserException branch.
                parser.nextTag()
                // parseVast stops at the root's END_TAG, so anything after the closing root tag is
                // never read.
                VastSuccess(parseVast(parser))
            } catch (e: VastException) {
                // VastExceptions keep their own type, so a caller still gets, for example, the
                // MissingRequiredFieldException thrown for a non-VAST root.
                VastFailure(e)
            } catch (e: XmlPullParserException) {
                // The message falls back to a fixed text when the parser exception carries none.
                VastFailure(VastMessageException(e.message ?: "XML error", e))
            } catch (t: Throwable) {
                VastFailure(CauseWrappedException("Unexpected error in parseFromAdm", t))
            }
        } catch (e: Throwable) {
            return VastFailure(CauseWrappedException("Parsing Error - ADM -L 61",e))
        }
    }

    /**
     * Parse VAST from an InputStream and return [VastBase] wrapping the result.
     * The stream is read fully into memory first.
     * @param input [InputStream] containing VAST XML data.
     * @return [VastBase] wrapping either a parsed [VastResponse] or a [VastFailure] exception.
     */
    fun parse(input: InputStream): VastBase {

        val xml = try {
            // Kotlin's bufferedReader decodes as UTF-8 by default. `use` closes the reader and,
            // through it, the stream, even when reading fails, so the caller does not need to
            // close the stream after this call.
            input.bufferedReader().use { it.readText() }
        } catch (t: Throwable) {
            // A read failure returns at once, and no parsing is attempted on partial text.
            return VastFailure(CauseWrappedException("Failed to read stream - L 41",t))
        }

        // From here the flow matches parseAdm step for step; only the error messages differ. A
        // stream holding only whitespace gives EmptyAdmException.
        try {
            if (xml.isBlank()) return VastFailure(EmptyAdmException())

            return try {
                val parser = buildParser { setInput(StringReader(sanitizeXml(xml))) }
                parser.nextTag()
                VastSuccess(parseVast(parser))
            } catch (e: VastException) {
                VastFailure(e)
            } catch (e: XmlPullParserException) {
                VastFailure(VastMessageException(e.message ?: "XML error", e))
            } catch (t: Throwable) {
                VastFailure(CauseWrappedException("Unexpected error in parse(stream)", t))
            }
        } catch (e: Throwable) {
            return VastFailure(CauseWrappedException("Parsing Error - L 52", e))
        }
    }


    // ------------------------- VAST -------------------------
    private fun parseVast(parser: XmlPullParser): VastResponse {
        // Any VastException is rethrown unchanged. Every other throwable, including the
        // XmlPullParserException that the wrapped parser raises for truncated markup, becomes a
        // CauseWrappedException, which the entry points turn into a VastFailure.
        try {
            // The root name is trimmed and compared without regard to case, so <vast> and <Vast>
            // pass, while every child name below is matched case by case. With namespace
            // processing off, a prefixed root such as <v:VAST> keeps its prefix in the name and is
            // rejected.
            val tagName = parser.name?.trim() ?: ""
            if (!tagName.equals("VAST", ignoreCase = true)) {
                throw MissingRequiredFieldException("<VAST> ", "Tag missing")
            }
            // version stays null when the attribute is missing; it is not checked against any
            // known value.
            val version = parser.getAttributeValue(null, "version")
            val ads = mutableListOf<VastAd>()
            var error: String? = null

            // Each iteration moves one event forward and ignores text. The first END_TAG met at
            // this level is taken as </VAST>. That holds only while every branch below leaves the
            // parser on the END_TAG of the child it handled.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "Ad" -> {
                        // A failing Ad is dropped and the rest are kept. skipElement does nothing
                        // unless the parser is still on a START_TAG, so an Ad that was already
                        // read through to its end tag is not skipped twice.
                        try { ads.add(parseAd(parser)) } catch (_: Throwable) { skipElement(parser) }
                    }
                    "Error" -> {
                        // When several root-level <Error> elements appear, the last one wins. Its
                        // whitespace is collapsed, and an empty result is stored as null.
                        error = readNormalizedText(parser).ifEmpty { null }
                    }
                    else -> skipElement(parser)
                }
            }
            // ads keeps document order and may be empty, for example for a root with only an
            // <Error>.
            return VastResponse(version, ads, error)
        } catch (e: VastException) {
            throw e
        } catch (t: Throwable) {
            throw CauseWrappedException("Failed parsing <VAST> -L 104", t)
        }
    }

    /**
     * Reads the Ad attributes, then keeps at most one InLine and one Wrapper. A child that fails,
     * including a Wrapper without a tag URI, leaves its field null instead of failing the Ad.
     */
    private fun parseAd(parser: XmlPullParser): VastAd {
        try {
            // require throws unless the parser is on a START_TAG named exactly "Ad". parseVast
            // only calls this for that name, so the check guards against other callers.
            parser.require(XmlPullParser.START_TAG, null, "Ad")
            val id = parser.getAttributeValue(null, "id")
            // Attribute values are not trimmed before conversion: "2" gives 2, while " 2" or "two"
            // gives null.
            val sequence = parser.getAttributeValue(null, "sequence")?.toIntOrNull()
            val adType = parseAdType(parser.getAttributeValue(null, "adType"))
            // toBooleanStrictOrNull accepts only the exact strings "true" and "false"; "TRUE", "1"
            // or a missing attribute give null.
            val conditionalAd = parser.getAttributeValue(null, "conditionalAd")?.toBooleanStrictOrNull()
            var inLine: InLineAd? = null
            var wrapper: WrapperAd? = null

            // Both the "InLine" and "Inline" spellings are handled. If both an inline and a
            // wrapper child appear, both are kept, and a repeated one overwrites the earlier one.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "InLine", "Inline" -> { try { inLine = parseInLine(parser) } catch (_: Throwable) { skipElement(parser) } }
                    "Wrapper" -> { try { wrapper = parseWrapper(parser) } catch (_: Throwable) { skipElement(parser) } }
                    else -> skipElement(parser)
                }
            }
            // inLine and wrapper can both be null when neither child parsed.
            return VastAd(id, sequence, adType, conditionalAd, inLine, wrapper)
        } catch (e: VastException) {
            throw e
        } catch (t: Throwable) {
            throw CauseWrappedException("Failed parsing <Ad> - L 145 ", t)
        }
    }

    // ------------------------- InLine -------------------------
    private fun parseInLine(parser: XmlPullParser): InLineAd {
        // Unlike parseAd, this checks only the event type and not the name, so it also accepts the
        // "Inline" spelling that parseAd routes here.
        try {
            if (parser.eventType != XmlPullParser.START_TAG) {
                throw VastMessageException("Expected START_TAG for InLine", null)
            }

            var adSystem: AdSystem? = null
            // adTitle and adServingId default to an empty string rather than null when absent,
            // while the optional fields stay null.
            var adTitle = ""
            var description: String? = null
            var advertiser: Advertiser? = null
            var pricing: Pricing? = null
            var survey: String? = null
            var expires: Long? = null
            var adServingId = ""

            val impressions = mutableListOf<Impression2>()
            val creatives = mutableListOf<Creative>()
            val categories = mutableListOf<AdCategory>()
            val errorUrls = mutableListOf<String>()
            var viewableImpression: ViewableImpression? = null
            val verifications = mutableListOf<Verification>()
            val extensions = mutableListOf<Extension>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue

                when (parser.name?.trim()) {
                    "AdSystem" -> {
                        // parseAdSystem already catches its own failures; a null here is replaced
                        // with an "Unknown" AdSystem when the result is built.
                        adSystem = try { parseAdSystem(parser) } catch (_: Throwable) { null }
                    }

                    "AdTitle" -> {
                        // readText trims only the ends, so a title that spans lines keeps its
                        // inner newlines.
                        adTitle = readText(parser)
                    }

                    "AdServingId" -> {
                        adServingId = readText(parser)
                    }

                    "Description" -> {
                        description = readText(parser).ifEmpty { null }
                    }

                    "Advertiser" -> {
                        advertiser = try {
                            // Attributes are only available while the parser sits on the start
                            // tag, so id is read before readText moves the parser to the END_TAG.
                            // The same order is kept in every branch that reads both.
                            val id = parser.getAttributeValue(null, "id")
                            val value = readText(parser)
                            Advertiser(value, id)
                        } catch (_: Throwable) {
                            // Any failure still yields an Advertiser with an empty value and no
                            // id, so an <Advertiser> element always leaves a non-null advertiser.
                            try { Advertiser("", null) } catch (_: Throwable) { null }
                        }
                    }

                    "Pricing" -> {
                        pricing = try { parsePricing(parser) } catch (_: Throwable) { null }
                    }

                    "Impression" -> {
                        // parseImpression returns null for a blank URL, so empty <Impression/>
                        // elements add nothing.
                        val impression = try { parseImpression(parser) } catch (_: Throwable) { null }
                        if (impression != null) impressions.add(impression)
                    }

                    "Creatives" -> {
                        // Items from every <Creatives> group are appended, so two groups of two
                        // creatives give four, in document order.
                        val parsed = try { parseCreatives(parser) } catch (_: Throwable) { null }
                        if (parsed != null) creatives += parsed
                    }

                    "Error" -> {
                        // Each non-empty Error URL is added with its whitespace runs collapsed to
                        // single spaces.
                        readNormalizedText(parser).ifEmpty { null }?.let { errorUrls.add(it) }
                    }

                    "Category" -> {
                        // The authority attribute is read before the text for the reason given at
                        // the Advertiser branch. A failure still adds a category with no authority
                        // and an empty value.
                        val category = try {
                            val authority = parser.getAttributeValue(null, "authority")
                            AdCategory(authority,readText(parser))
                        } catch (_: Throwable) {
                            try { AdCategory(null, "") } catch (_: Throwable) { null }
                        }
                        if (category != null) categories.add(category)
                    }

                    "ViewableImpression" -> {
                        viewableImpression = try { parseViewableImpression(parser) } catch (_: Throwable) { null }
                    }

                    "AdVerifications" -> {
                        // As with Creatives, items from several AdVerifications groups are
                        // combined into one list.
                        val parsed = try { parseVerifications(parser) } catch (_: Throwable) { null }
                        if (parsed != null) verifications += parsed
                    }

                    "Extensions" -> {
                        val parsed = try { parseExtensions(parser) } catch (_: Throwable) { null }
                        if (parsed != null) extensions += parsed
                    }

                    "Survey" -> {
                        survey = readText(parser).ifEmpty { null }
                    }

                    "Expires" -> {
                        // Only a whole number converts: "3600" gives 3600, while "3600.5", "1h" or
                        // an empty text give null.
                        expires = readText(parser).toLongOrNull()
                    }

                    else -> skipElement(parser)
                }
            }

            // A missing or failed AdSystem becomes AdSystem("Unknown", null), so an InLineAd
            // always has one.
            return InLineAd(
                adSystem = adSystem ?: AdSystem("Unknown", null),
                adTitle = adTitle,
                adServingId = adServingId,
                impressions = impressions,
                creatives = creatives,
                categories = categories,
                description = description,
                advertiser = advertiser,
                pricing = pricing,
                survey = survey,
                expires = expires,
                errorUrls = errorUrls,
                viewableImpression = viewableImpression,
                adVerifications = verifications,
                extensions = extensions
            )
        } catch (e: VastException) {
            throw e
        } catch (t: Throwable) {
            throw  CauseWrappedException("Failed parsing <InLine> -L 227", t)
        }
    }

    // ------------------------- Wrapper -------------------------
    private fun parseWrapper(parser: XmlPullParser): WrapperAd {
        // Reads the Wrapper attributes and children, then requires a non-blank tag URI. The
        // MissingRequiredFieldException thrown otherwise is caught by parseAd, which leaves that
        // Ad's wrapper null.
        try {
            // The name must be exactly "Wrapper", as parseAd only routes that spelling here.
            parser.require(XmlPullParser.START_TAG, null, "Wrapper")
            var adSystem: AdSystem? = null
            var vastAdTagUri = ""
            var adServingId = ""

            val impressions = mutableListOf<Impression2>()
            val errorUrls = mutableListOf<String>()
            val creatives = mutableListOf<Creative>()
            val blocked = mutableListOf<BlockedAdCategory>()
            var viewable: ViewableImpression? = null
            val verifications = mutableListOf<Verification>()
            // Both flags are read before the loop starts, because once parser.next() runs the
            // start tag's attributes are gone. Only the exact strings "true" and "false" convert;
            // anything else gives null.
            val allowMultipleAds = parser.getAttributeValue(null, "allowMultipleAds")?.toBooleanStrictOrNull()
            val followAdditionalWrappers = parser.getAttributeValue(null, "followAdditionalWrappers")?.toBooleanStrictOrNull()
            val extensions = mutableListOf<Extension>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // The tag URI is accepted under three spellings, and the last one seen wins. Each
                // <BlockedAdCategories> element becomes a single BlockedAdCategory made of its
                // authority attribute and its trimmed text, and a failure still adds an empty one.
                // Impressions, errors, creatives, verifications and extensions accumulate across
                // repeated elements, as in the InLine parser.
                when (parser.name?.trim()) {
                    "AdSystem" -> { try { adSystem = parseAdSystem(parser) } catch (_: Throwable) { adSystem = null } }
                    "VastAdTagURI", "VASTAdTagURI", "VastAdTagUri" -> { vastAdTagUri = readNormalizedText(parser) }
                    "AdServingId" -> { adServingId = readText(parser) }
                    "Impression" -> { val impression = try { parseImpression(parser) } catch (_: Throwable) { null }; if (impression != null) impressions.add(impression) }
                    "Error" -> { readNormalizedText(parser).ifEmpty { null }?.let { errorUrls.add(it) } }
                    "Creatives" -> { try { val list = parseCreatives(parser); if (list != null) creatives += list } catch (_: Throwable) { } }
                    "BlockedAdCategories" -> { val blockedCategory = try { BlockedAdCategory(parser.getAttributeValue(null, "authority"), readText(parser)) } catch (_: Throwable) { try { BlockedAdCategory(null, "") } catch (_: Throwable) { null } }; if (blockedCategory != null) blocked.add(blockedCategory) }
                    "ViewableImpression" -> { try { viewable = parseViewableImpression(parser) } catch (_: Throwable) { viewable = null } }
                    "AdVerifications" -> { try { val parsed = parseVerifications(parser); if (parsed != null) verifications += parsed } catch (_: Throwable) { } }
                    "Extensions" -> { try { val parsed = parseExtensions(parser); if (parsed != null) extensions += parsed } catch (_: Throwable) { } }
                    else -> skipElement(parser)
                }
            }

            // A missing AdSystem defaults as in InLine. The URI check follows, so a Wrapper whose
            // only URI is whitespace fails even with a valid AdSystem.
            if (adSystem == null) adSystem = AdSystem("Unknown", null)
            if (vastAdTagUri.isBlank()) throw MissingRequiredFieldException("VASTAdTagURI", "Wrapper")

            // The arguments are positional, so their order must follow the parameter order of
            // WrapperAd.
            return WrapperAd(adSystem, adServingId, vastAdTagUri, impressions, errorUrls, creatives, blocked, verifications, allowMultipleAds, followAdditionalWrappers, viewable, extensions)
        } catch (e: VastException) {
            throw e
        } catch (t: Throwable) {
            throw CauseWrappedException("Failed parsing <Wrapper> -L 293", t)
        }
    }


    // ------------------------- Creative -------------------------
    private fun parseCreative(parser: XmlPullParser): Creative {
        // The outer catch returns an all-empty Creative instead of throwing. A creative that fails
        // partway through therefore still appears in the list, with null fields and empty lists,
        // rather than being dropped.
        try {
            // All four attributes are read before the loop moves the parser off the Creative start
            // tag.
            val id = parser.getAttributeValue(null, "id")
            val adId = parser.getAttributeValue(null, "adId")
            val sequence = parser.getAttributeValue(null, "sequence")?.toIntOrNull()
            val apiFramework = parser.getAttributeValue(null, "apiFramework")
            val universalIds = mutableListOf<NameValuePair>()
            val extensions = mutableListOf<CreativeExtension>()

            var linear: LinearAd? = null
            var nonLinearAds: NonLinears? = null
            var companionAds: CompanionAds? = null

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "Linear" -> {
                        // A failing Linear leaves linear null; parseLinear rethrows its failures,
                        // so this catch is where they stop.
                        try {
                            linear = parseLinear(parser)
                        }catch (_: Throwable) {
                            skipElement(parser)
                        }
                    }

                    "UniversalAdId" -> { val universalId = try { NameValuePair(parser.getAttributeValue(null, "idRegistry"), readText(parser)) } catch (_: Throwable) { try { NameValuePair(null, "") } catch (_: Throwable) { null } }; if (universalId != null) universalIds.add(universalId) }
                    "NonLinearAds" -> {
                        // UniversalAdId entries accumulate, each pairing the idRegistry attribute
                        // with its trimmed text, and a failure still adds an empty pair.
                        // NonLinearAds and CompanionAds keep only the last group seen.
                        try{
                            nonLinearAds = parseNonLinears(parser)
                        }catch (_: Throwable){
                            skipElement(parser)
                        }
                    }
                    "CompanionAds" -> {
                        try{
                            companionAds = parseCompanionAds(parser)
                        }catch (_: Throwable){
                            skipElement(parser)
                        }
                    }
                    "CreativeExtensions" -> { try { val ext = parseCreativeExtensions(parser); if (ext != null) extensions += ext } catch (_: Throwable) { } }
                    else -> skipElement(parser)
                }
            }

            return Creative(
                id = id,
                adId = adId,
                sequence = sequence,
                universalAdIds = universalIds,
                linear = linear,
                nonLinears = nonLinearAds,
                companionAds = companionAds,
                creativeExtensions = extensions,
                apiFramework = apiFramework
            )
        } catch (_: Throwable) {
            return Creative(id = null, adId = null, sequence = null, universalAdIds = emptyList(), linear = null, nonLinears = null, companionAds = null, creativeExtensions = emptyList(), apiFramework = null)
        }
    }

    /**
     * Any failure discards the creatives gathered so far and returns an empty list. parseCreative
     * catches its own failures, so each <Creative> normally adds exactly one entry.
     */
    private fun parseCreatives(parser: XmlPullParser): List<Creative> {
        return try {
            val creatives = mutableListOf<Creative>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "Creative" -> { val creative = try { parseCreative(parser) } catch (_: Throwable) { null }; if (creative != null) creatives.add(creative) }
                    else -> skipElement(parser)
                }
            }
            creatives
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // ------------------------- Linear -------------------------
    private fun parseLinear(parser: XmlPullParser): LinearAd {
        // The inner loop scans children and handles Duration, AdParameters and VideoClicks in
        // place. For MediaFiles, TrackingEvents and Icons it stops on that child's START_TAG and
        // lets the section handler below consume the child. The outer loop then resumes scanning.
        // For example, Duration, MediaFiles and TrackingEvents in that order take three outer
        // passes, and the third ends on </Linear> with no section to handle.
        try {
            // The lowercase spelling "skipoffset" is tried first and "skipOffset" is the fallback.
            // The value is kept as raw text and not converted.
            val skipOffset = parser.getAttributeValue(null, "skipoffset") ?: parser.getAttributeValue(null, "skipOffset")
            var duration = ""

            var videoClicks: VideoClicks? = null
            var adParameters: AdParameters? = null
            var mediaFiles: MediaFileList? = null
            val icons = mutableListOf<Icon>()
            val trackings = mutableListOf<TrackingEvent>()

            while (true) {
                var shouldBreakOuter = false
                var jumpSection: String? = null

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue

                    val tagName = parser.name?.trim()
                    when (tagName) {
                        "Duration" -> {
                            // The duration is stored as trimmed text such as "00:00:15", without
                            // any time parsing.
                            duration = readText(parser)
                        }

                        "AdParameters" -> {
                            adParameters = try { parseAdParameters(parser) } catch (_: Throwable) { null }
                        }

                        "VideoClicks" -> {
                            videoClicks = try { parseVideoClicks(parser) } catch (_: Throwable) { null }
                        }

                        "MediaFiles" -> {
                            // An unlabeled break inside this when leaves only the inner while; the
                            // outer while keeps running until jumpSection is null.
                            jumpSection = "MediaFiles"
                            break
                        }

                        "TrackingEvents" -> {
                            jumpSection = "TrackingEvents"
                            break
                        }

                        "Icons" -> {
                            jumpSection = "Icons"
                            break
                        }
                        else -> skipElement(parser)
                    }
                }

                // A null jumpSection means the inner loop reached the END_TAG of Linear itself,
                // which is the only way the outer loop ends.
                when (jumpSection) {
                    null -> {
                        shouldBreakOuter = true
                    }
                    "MediaFiles" -> {
                        try {
                            // parseMediaFiles either consumes through </MediaFiles> or throws. On
                            // failure skipElement acts only if the parser is still on a START_TAG,
                            // and mediaFiles stays null.
                            mediaFiles = parseMediaFiles(parser)
                        } catch (_: Throwable) {
                            skipElement(parser)
                        }
                    }
                    "TrackingEvents" -> {
                        // Tracking from several TrackingEvents groups is added in document order.
                        val parsed = try { parseTrackingEvents(parser) } catch (_: Throwable) { null }
                        if (parsed != null) trackings.addAll(parsed)
                    }
                    "Icons" -> {
                        // The scan mirrors the usual child loop: an END_TAG ends the group,
                        // non-Icon children are skipped, and each Icon goes to parseIcon. For
                        // example, <Icons><Icon/><Foo/><Icon/></Icons> gives two icons.
                        // insideIcons becomes true once </Icons> is reached.
                        val innerIcons = mutableListOf<Icon>()
                        // a failure while scanning the icons discards the whole group
                        val completed = try {
                            var insideIcons = false

                            while (!insideIcons) {
                                var iconFound = false

                                while (true) {
                                    if (parser.next() == XmlPullParser.END_TAG) {
                                        insideIcons = true
                                        break
                                    }

                                    if (parser.eventType == XmlPullParser.START_TAG) {
                                        if (parser.name?.trim() == "Icon") {
                                            iconFound = true
                                            break
                                        } else {
                                            skipElement(parser)
                                        }
                                    }
                                }

                                if (!iconFound) break

                                // parseIcon catches its own failures and returns an all-null Icon,
                                // so a malformed icon still adds an entry.
                                val icon = try { parseIcon(parser) } catch (_: Throwable) { null }
                                if (icon != null) innerIcons.add(icon)
                            }
                            true
                        } catch (_: Throwable) {
                            false
                        }

                        if (completed) icons.addAll(innerIcons)
                    }
                }

                if (shouldBreakOuter) break
            }

            // A blank or missing Duration gives "00:00:00", so LinearAd always carries a duration
            // string.
            val finalDuration = if (duration.isBlank()) "00:00:00" else duration
            // A missing or failed MediaFiles becomes an empty MediaFileList, so LinearAd never
            // holds a null list.
            val mf = mediaFiles ?: MediaFileList(emptyList(), null, emptyList(), emptyList())

            return LinearAd(
                skipOffset = skipOffset,
                duration = finalDuration,
                adParameters = adParameters,
                mediaFiles = mf,
                videoClicks = videoClicks,
                icons = icons,
                trackingEvents = trackings
            )
        } catch (e: VastException) {
            throw e
        } catch (t: Throwable) {
            throw CauseWrappedException("Failed parsing <Linear> -L 529 ", t)
        }
    }



    // ------------------------- MediaFiles -------------------------
    private fun parseMediaFiles(parser: XmlPullParser): MediaFileList {
        // MediaFile, InteractiveCreativeFile and ClosedCaptionFiles entries accumulate, while a
        // repeated Mezzanine replaces the earlier one.
        try {
            val mediaFiles = mutableListOf<MediaFile>()
            val interactives = mutableListOf<InteractiveCreativeFile>()
            val closedCaptions = mutableListOf<ClosedCaptionFile>()
            var mezzanine: Mezzanine? = null

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // The nested parsers catch their own failures and return default objects, so a
                // malformed MediaFile still adds an entry, with an empty URL and zero size.
                when (parser.name?.trim()) {
                    "MediaFile" -> { val mediaFile = try { parseMediaFile(parser) } catch (_: Throwable) { null }; if (mediaFile != null) mediaFiles.add(mediaFile) }
                    "InteractiveCreativeFile" -> { val ic = try { parseInteractiveCreativeFile(parser) } catch (_: Throwable) { null }; if (ic != null) interactives.add(ic) }
                    "ClosedCaptionFiles" -> { val cc = try { parseClosedCaptionFiles(parser) } catch (_: Throwable) { null }; if (cc != null) closedCaptions += cc }
                    "Mezzanine" -> { mezzanine = try { parseMezzanine(parser) } catch (_: Throwable) { null } }
                    else -> skipElement(parser)
                }
            }
            return MediaFileList(mediaFiles, mezzanine, interactives, closedCaptions)
        } catch (e: VastException) {
            throw e
        } catch (t: Throwable) {
            throw CauseWrappedException("Failed parsing <MediaFiles> -L 571 ", t)
        }
    }

    private fun parseMediaFile(parser: XmlPullParser): MediaFile {
        return try {
            val id = parser.getAttributeValue(null, "id")
            val delivery = parseDeliveryType(parser.getAttributeValue(null, "delivery"))
            // type falls back to the mediaType attribute, then to an empty string. mediaType is
            // also stored on its own below, so with only mediaType="video/mp4" both fields read
            // "video/mp4".
            val typeAttr = parser.getAttributeValue(null, "type") ?: parser.getAttributeValue(null, "mediaType")
            val type = typeAttr ?: ""
            // Missing or non-numeric sizes become 0, for example "640px" gives 0. bitrate and the
            // other numbers below stay null instead.
            val width = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
            val height = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0

            val codec = parser.getAttributeValue(null, "codec")
            val bitrate = parser.getAttributeValue(null, "bitrate")?.toIntOrNull()
            val minBitrate = parser.getAttributeValue(null, "minBitrate")?.toIntOrNull()
            val maxBitrate = parser.getAttributeValue(null, "maxBitrate")?.toIntOrNull()
            val scalable = parser.getAttributeValue(null, "scalable")?.toBooleanStrictOrNull()
            val maintain = parser.getAttributeValue(null, "maintainAspectRatio")?.toBooleanStrictOrNull()
            val fileSize = parser.getAttributeValue(null, "fileSize")?.toLongOrNull()
            val mediaType = parser.getAttributeValue(null, "mediaType")
            val apiFramework = parser.getAttributeValue(null, "apiFramework")

            // The URL is read last because it moves the parser to the END_TAG. Whitespace runs are
            // collapsed, so a CDATA URL wrapped in newlines comes out trimmed.
            val url = readNormalizedText(parser)
            MediaFile(id, delivery, type, width, height, codec, bitrate, minBitrate, maxBitrate, scalable, maintain, fileSize, mediaType, apiFramework, url)
        } catch (_: Throwable) {
            // The fallback is a progressive file with no URL, and parseMediaFiles adds it like any
            // other entry.
            MediaFile(null, DeliveryType.PROGRESSIVE, "", 0, 0, null, null, null, null, null, null, null, null, null, "")
        }
    }

    private fun parseInteractiveCreativeFile(parser: XmlPullParser): InteractiveCreativeFile {
        return try {
            // Named arguments are evaluated in the order written, so all three attributes are read
            // before readNormalizedText moves past the start tag. variableDuration defaults to
            // false when missing or not exactly "true" or "false".
            val ic = InteractiveCreativeFile(
                type = parser.getAttributeValue(null, "type"),
                apiFramework = parser.getAttributeValue(null, "apiFramework"),
                variableDuration = parser.getAttributeValue(null, "variableDuration")?.toBooleanStrictOrNull() ?: false,
                url = readNormalizedText(parser)
            )
            ic
        } catch (_: Throwable) {
            InteractiveCreativeFile(null, null, "", false)
        }
    }

    private fun parseClosedCaptionFiles(parser: XmlPullParser): List<ClosedCaptionFile> {
        return try {
            val list = mutableListOf<ClosedCaptionFile>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Constructor arguments are evaluated left to right, so type and language are read
                // before the text. A failing entry is skipped and the others are kept.
                when (parser.name?.trim()) {
                    "ClosedCaptionFile" -> { try { list.add(ClosedCaptionFile(parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "language"), readNormalizedText(parser))) } catch (_: Throwable) { skipElement(parser) } }
                    else -> skipElement(parser)
                }
            }
            list
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun parseMezzanine(parser: XmlPullParser): Mezzanine {
        // This follows parseMediaFile, but type has no fallback and may be null, and the fallback
        // Mezzanine is progressive with an empty URL.
        return try {
            val id = parser.getAttributeValue(null, "id")
            val delivery = parseDeliveryType(parser.getAttributeValue(null, "delivery"))
            val type = parser.getAttributeValue(null, "type")
            val width = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
            val height = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
            val codec = parser.getAttributeValue(null, "codec")
            val fileSize = parser.getAttributeValue(null, "fileSize")?.toLongOrNull()
            val mediaType = parser.getAttributeValue(null, "mediaType")
            val url = readNormalizedText(parser)
            Mezzanine(id, delivery, type, width, height, codec, fileSize, mediaType, url)
        } catch (_: Throwable) {
            Mezzanine(null, DeliveryType.PROGRESSIVE, null, 0, 0, null, null, null, "")
        }
    }

    private fun parseVideoClicks(parser: XmlPullParser): VideoClicks {
        // Entries with blank URLs are dropped. The last ClickThrough wins, while ClickTracking and
        // CustomClick accumulate. In each case the id is read before the text.
        return try {
            var clickThrough: ClickThrough? = null
            val clickTracking = mutableListOf<ClickTracking>()
            val customClick = mutableListOf<CustomClick>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "ClickThrough" -> { try { val id = parser.getAttributeValue(null, "id"); val value = readNormalizedText(parser); if (value.isNotBlank()) clickThrough = ClickThrough(id, value) } catch (_: Throwable) { skipElement(parser) } }
                    "ClickTracking" -> { try { val id = parser.getAttributeValue(null, "id"); val value = readNormalizedText(parser); if (value.isNotBlank()) clickTracking.add(ClickTracking(id, value)) } catch (_: Throwable) { skipElement(parser) } }
                    "CustomClick" -> { try { val id = parser.getAttributeValue(null, "id"); val value = readNormalizedText(parser); if (value.isNotBlank()) customClick.add(CustomClick(id, value)) } catch (_: Throwable) { skipElement(parser) } }
                    else -> skipElement(parser)
                }
            }
            VideoClicks(clickThrough, clickTracking, customClick)
        } catch (_: Throwable) {
            VideoClicks(null, emptyList(), emptyList())
        }
    }

    // ------------------------- Icon -------------------------
    private fun parseIcon(parser: XmlPullParser): Icon {
        // Positions, duration and offset stay as raw attribute text. width and height become
        // nullable ints, and pxratio a Float, so "1.5" gives 1.5f and "auto" gives null.
        return try {
            val program = parser.getAttributeValue(null, "program")
            val width = parser.getAttributeValue(null, "width")?.toIntOrNull()
            val height = parser.getAttributeValue(null, "height")?.toIntOrNull()
            val xPos = parser.getAttributeValue(null, "xPosition")
            val yPos = parser.getAttributeValue(null, "yPosition")
            val duration = parser.getAttributeValue(null, "duration")
            val offset = parser.getAttributeValue(null, "offset")
            val apiFramework = parser.getAttributeValue(null, "apiFramework")
            val pxratio = parser.getAttributeValue(null, "pxratio")?.toFloatOrNull()
            val altText = parser.getAttributeValue(null, "altText")
            val hoverText = parser.getAttributeValue(null, "hoverText")

            var staticResource: StaticResource? = null
            var htmlResource: HtmlResource? = null
            var iframe: IFrameResource? = null
            val viewTracking = mutableListOf<String>()
            var iconClicks: IconClicks? = null

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "StaticResource" -> {
                        // creativeType is read before the text. Each resource kind keeps its last
                        // occurrence, and a static, HTML and iframe resource can all be set on one
                        // icon.
                        val creativeType = parser.getAttributeValue(null, "creativeType")
                        staticResource = StaticResource(creativeType, readNormalizedText(parser))
                    }
                    "HTMLResource" -> { htmlResource = HtmlResource(readText(parser)) }
                    "IFrameResource" -> { iframe = IFrameResource(readNormalizedText(parser)) }
                    "IconViewTracking" -> { readNormalizedText(parser).ifEmpty { null }?.let { viewTracking.add(it) } }
                    "IconClicks" -> { iconClicks = try { parseIconClicks(parser) } catch (_: Throwable) { null } }
                    else -> skipElement(parser)
                }
            }

            // The arguments are positional: the iframe resource comes before the HTML resource
            // here, while the variables are declared in the other order, so any change has to
            // follow Icon's parameter order.
            Icon(program, width, height, xPos, yPos, duration, offset, apiFramework, pxratio, altText, hoverText, staticResource, iframe, htmlResource, viewTracking, iconClicks)
        } catch (_: Throwable) {
            Icon(null, null, null, null, null, null, null, null, null, null, null, null, null, null, emptyList(), null)
        }
    }

    private fun parseIconClicks(parser: XmlPullParser): IconClicks {
        // Any failure throws away what was gathered and returns empty IconClicks. IconClickThrough
        // keeps its last non-empty value, and tracking URLs accumulate.
        try {
            var clickThrough: String? = null
            val clickTrackings = mutableListOf<String>()
            val fallbacks = mutableListOf<IconClickFallbackImage>()

            while (true) {
                when (parser.next()) {
                    // The first END_TAG at this level is </IconClicks>, because every child
                    // handler consumes through its own end tag. Text events match no branch and
                    // are passed over.
                    XmlPullParser.END_TAG -> return IconClicks(clickThrough, clickTrackings, fallbacks)
                    XmlPullParser.START_TAG -> {
                        when (parser.name?.trim()) {
                            "IconClickThrough" -> { val v = readNormalizedText(parser); clickThrough = v.ifEmpty { null } }
                            "IconClickTracking" -> { readNormalizedText(parser).ifEmpty { null }?.let { clickTrackings.add(it) } }
                            "IconClickFallbackImages" -> {
                                // The scan mirrors the Icons section of parseLinear: it stops at
                                // the group's END_TAG, skips children with other names, and hands
                                // each IconClickFallbackImage to its parser.
                                val inner = mutableListOf<IconClickFallbackImage>()
                                // a failure while scanning the images discards the whole group
                                val completed = try {
                                    var ended = false
                                    while (!ended) {
                                        var foundSafe = false
                                        while (true) {
                                            val ev = parser.next()
                                            if (ev == XmlPullParser.END_TAG) { ended = true; break }
                                            if (ev == XmlPullParser.START_TAG) {
                                                if (parser.name?.trim() == "IconClickFallbackImage") { foundSafe = true; break }
                                                else skipElement(parser)
                                            }
                                        }
                                        if (!foundSafe) break
                                        val fb = try { parseIconClickFallbackImage(parser) } catch (_: Throwable) { null }
                                        if (fb != null) inner.add(fb)
                                    }
                                    true
                                } catch (_: Throwable) {
                                    false
                                }
                                if (completed) fallbacks += inner
                            }
                            else -> skipElement(parser)
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            return IconClicks(null, emptyList(), emptyList())
        }
    }

    private fun parseIconClickFallbackImage(parser: XmlPullParser): IconClickFallbackImage {
        return try {
            // altText defaults to an empty string, but the failure fallback below sets every field
            // to null.
            var altText = ""
            var staticResource: StaticResource? = null
            var iframe: IFrameResource? = null
            var htmlResource: HtmlResource? = null
            val w = parser.getAttributeValue(null, "width")?.toIntOrNull()
            val h = parser.getAttributeValue(null, "height")?.toIntOrNull()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // HTMLResource keeps its inner whitespace through readText, while the URL-like
                // resources collapse whitespace runs.
                when (parser.name?.trim()) {
                    "AltText" -> { altText = readText(parser) }
                    "StaticResource" -> { val creativeType = parser.getAttributeValue(null, "creativeType"); staticResource = StaticResource(creativeType, readNormalizedText(parser)) }
                    "HTMLResource" -> { htmlResource = HtmlResource(readText(parser)) }
                    "IFrameResource" -> { iframe = IFrameResource(readNormalizedText(parser)) }
                    else -> skipElement(parser)
                }
            }

            IconClickFallbackImage(w, h, altText, staticResource, iframe, htmlResource)
        } catch (_: Throwable) {
            IconClickFallbackImage(null, null, null, null, null, null)
        }
    }

    // ------------------------- CompanionAds and Companion -------------------------
    private fun parseCompanionAds(parser: XmlPullParser): CompanionAds {
        return try {
            // The value is lowercased and trimmed, so " ALL " gives ALL and "Any" gives ANY;
            // missing or other values give NONE.
            val requiredAttr = parser.getAttributeValue(null, "required")?.lowercase()?.trim()
            val required = when (requiredAttr) { "all" -> Required.ALL; "any" -> Required.ANY; else -> Required.NONE }
            val companions = mutableListOf<VastCompanion>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "Companion" -> { val companion = try { parseCompanion(parser) } catch (_: Throwable) { null }; if (companion != null) companions.add(companion) }
                    else -> skipElement(parser)
                }
            }
            CompanionAds(required, companions)
        } catch (_: Throwable) {
            CompanionAds(Required.NONE, emptyList())
        }
    }

    private fun parseCompanion(parser: XmlPullParser): VastCompanion {
        return try {
            val id = parser.getAttributeValue(null, "id")
            // Missing or non-numeric width and height become 0. The asset and expanded sizes stay
            // null instead.
            val width = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
            val height = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
            val assetWidth = parser.getAttributeValue(null, "assetWidth")?.toIntOrNull()
            val assetHeight = parser.getAttributeValue(null, "assetHeight")?.toIntOrNull()
            val expandedWidth = parser.getAttributeValue(null, "expandedWidth")?.toIntOrNull()
            val expandedHeight = parser.getAttributeValue(null, "expandedHeight")?.toIntOrNull()
            val apiFramework = parser.getAttributeValue(null, "apiFramework")
            val adSlotId = parser.getAttributeValue(null, "adSlotId")
            val pxRatio = parser.getAttributeValue(null, "pxratio")?.toFloatOrNull()
            // The comparison ignores case and surrounding spaces, so "End-Card" gives END_CARD; a
            // missing or unknown mode gives DEFAULT.
            val rendering = when (parser.getAttributeValue(null, "renderingMode")?.lowercase()?.trim()) {
                "end-card" -> RenderingMode.END_CARD
                "concurrent" -> RenderingMode.CONCURRENT
                else -> RenderingMode.DEFAULT
            }

            var staticResource: StaticResource? = null
            var htmlResource: HtmlResource? = null
            var iframe: IFrameResource? = null
            var altText: String? = null
            var companionClickThrough: String? = null
            val companionClickTracking = mutableListOf<String>()
            var adParameters: AdParameters? = null
            val trackingEvents = mutableListOf<TrackingEvent>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // As in Icon, each resource kind keeps its last occurrence. Click tracking URLs
                // and tracking events accumulate, and blank text becomes null or is dropped.
                when (parser.name?.trim()) {
                    "StaticResource" -> { val creativeType = parser.getAttributeValue(null, "creativeType"); staticResource = StaticResource(creativeType, readNormalizedText(parser)) }
                    "HTMLResource" -> { htmlResource = HtmlResource(readText(parser)) }
                    "IFrameResource" -> { iframe = IFrameResource(readNormalizedText(parser)) }
                    "AltText" -> { altText = readText(parser).ifEmpty { null } }
                    "CompanionClickThrough" -> { companionClickThrough = readNormalizedText(parser).ifEmpty { null } }
                    "CompanionClickTracking" -> { readNormalizedText(parser).ifEmpty { null }?.let { companionClickTracking.add(it) } }
                    "AdParameters" -> { adParameters = try { parseAdParameters(parser) } catch (_: Throwable) { null } }
                    "TrackingEvents" -> {
                        // Tracking events from several groups inside one Companion are combined.
                        val parsed = try { parseTrackingEvents(parser) } catch (_: Throwable) { null }
                        if (parsed != null) trackingEvents.addAll(parsed)
                    }
                    else -> skipElement(parser)
                }
            }

            // The arguments are positional and must follow VastCompanion's parameter order.
            VastCompanion(id, width, height, assetWidth, assetHeight, expandedWidth, expandedHeight, apiFramework, adSlotId, pxRatio, rendering, staticResource, iframe, htmlResource, altText, companionClickThrough, companionClickTracking, adParameters, trackingEvents)
        } catch (_: Throwable) {
            VastCompanion(null, 0, 0, null, null, null, null, null, null, null, RenderingMode.DEFAULT, null, null, null, null, null, emptyList(), null, emptyList())
        }
    }

    // ------------------------- NonLinearAds -------------------------
    private fun parseNonLinears(parser: XmlPullParser): NonLinears {
        // NonLinear entries and the group-level TrackingEvents are collected side by side. A
        // failure discards both and returns empty lists.
        return try {
            val ads = mutableListOf<NonLinear>()
            val trackingEvents = mutableListOf<TrackingEvent>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "NonLinear" -> { val nonLinear = try { parseNonLinear(parser) } catch (_: Throwable) { null }; if (nonLinear != null) ads.add(nonLinear) }
                    "TrackingEvents" -> { val parsed = try { parseTrackingEvents(parser) } catch (_: Throwable) { null }; if (parsed != null) trackingEvents.addAll(parsed) }
                    else -> skipElement(parser)
                }
            }

            NonLinears(ads, trackingEvents)
        } catch (_: Throwable) {
            NonLinears(emptyList(), emptyList())
        }
    }

    private fun parseNonLinear(parser: XmlPullParser): NonLinear {
        return try {
            val id = parser.getAttributeValue(null, "id")
            val width = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
            val height = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
            val expandedWidth = parser.getAttributeValue(null, "expandedWidth")?.toIntOrNull()
            val expandedHeight = parser.getAttributeValue(null, "expandedHeight")?.toIntOrNull()
            val scalable = parser.getAttributeValue(null, "scalable")?.toBooleanStrictOrNull()
            val maintainAspectRatio = parser.getAttributeValue(null, "maintainAspectRatio")?.toBooleanStrictOrNull()
            // minSuggestedDuration stays as raw text and is not converted.
            val minSuggestedDuration = parser.getAttributeValue(null, "minSuggestedDuration")
            val apiFramework = parser.getAttributeValue(null, "apiFramework")
            val adSlotId = parser.getAttributeValue(null, "adSlotId")
            val pxRatio = parser.getAttributeValue(null, "pxratio")?.toFloatOrNull()

            var resource: NonLinearResource? = null
            var clickThrough: String? = null
            val clickTracking = mutableListOf<String>()
            var adParameters: AdParameters? = null

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Unlike Companion, a NonLinear has a single resource slot, so the last resource
                // element of any kind wins. For example, a StaticResource followed by an
                // HTMLResource leaves the HTML one.
                when (parser.name?.trim()) {
                    "HTMLResource" -> { resource = NonLinearHtmlResource(readText(parser)) }
                    "IFrameResource" -> { resource = NonLinearIFrameResource(readNormalizedText(parser)) }
                    "StaticResource" -> { val ct = parser.getAttributeValue(null, "creativeType"); resource = NonLinearStaticResource(ct, readNormalizedText(parser)) }
                    "NonLinearClickThrough" -> { clickThrough = readNormalizedText(parser).ifEmpty { null } }
                    "NonLinearClickTracking" -> { readNormalizedText(parser).ifEmpty { null }?.let { clickTracking.add(it) } }
                    "AdParameters" -> { adParameters = try { parseAdParameters(parser) } catch (_: Throwable) { null } }
                    else -> skipElement(parser)
                }
            }

            // A missing resource becomes NonLinearStaticResource(null, ""), so the resource field
            // is never null.
            NonLinear(id, width, height, expandedWidth, expandedHeight, scalable, maintainAspectRatio, minSuggestedDuration, apiFramework, adSlotId, pxRatio, resource ?: NonLinearStaticResource(null, ""), clickThrough, clickTracking, adParameters)
        } catch (_: Throwable) {
            NonLinear(null, 0, 0, null, null, null, null, null, null, null, null, NonLinearStaticResource(null, ""), null, emptyList(), null)
        }
    }

    // ------------------------- Verification -------------------------
    private fun parseVerifications(parser: XmlPullParser): List<Verification> {
        return try {
            val verifications = mutableListOf<Verification>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "Verification" -> {
                        // parseVerification catches its own failures, so a malformed Verification
                        // still adds an entry with no vendor and empty lists.
                        val v = try { parseVerification(parser) } catch (_: Throwable) { null }
                        if (v != null) verifications.add(v)
                    }
                    else -> skipElement(parser)
                }
            }

            verifications
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun parseVerification(parser: XmlPullParser): Verification {
        return try {
            val vendor = parser.getAttributeValue(null, "vendor")
            val js = mutableListOf<JavaScriptResource>()
            val exec = mutableListOf<ExecutableResource>()
            val tracking = mutableListOf<TrackingEvent>()
            var params: String? = null

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // browserOptional defaults to false when missing or not exactly "true" or "false".
                // The apiFramework and type attributes are read before the text. A failing
                // resource is skipped alone, and an empty VerificationParameters text becomes
                // null.
                when (parser.name?.trim()) {
                    "JavaScriptResource" -> { try { js.add(JavaScriptResource(parser.getAttributeValue(null, "apiFramework"), parser.getAttributeValue(null, "browserOptional")?.toBooleanStrictOrNull() ?: false, readNormalizedText(parser))) } catch (_: Throwable) { skipElement(parser) } }
                    "ExecutableResource" -> { try { exec.add(ExecutableResource(parser.getAttributeValue(null, "apiFramework"), parser.getAttributeValue(null, "type"), readNormalizedText(parser))) } catch (_: Throwable) { skipElement(parser) } }
                    "TrackingEvents" -> { val parsed = try { parseTrackingEvents(parser) } catch (_: Throwable) { null }; if (parsed != null) tracking.addAll(parsed) }
                    "VerificationParameters" -> { params = readText(parser); if (params.isEmpty()) params = null }
                    else -> skipElement(parser)
                }
            }

            Verification(vendor, js, exec, tracking, params)
        } catch (_: Throwable) {
            Verification(null, emptyList(), emptyList(), emptyList(), null)
        }
    }

    // ------------------------- ViewableImpression -------------------------
    private fun parseViewableImpression(parser: XmlPullParser): ViewableImpression {
        // The id is read first. The three URL lists each gather non-empty, whitespace-collapsed
        // entries in document order.
        return try {
            val id = parser.getAttributeValue(null, "id")
            val viewable = mutableListOf<String>()
            val notViewable = mutableListOf<String>()
            val viewUndetermined = mutableListOf<String>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "Viewable" -> { readNormalizedText(parser).ifEmpty { null }?.let { viewable.add(it) } }
                    "NotViewable" -> { readNormalizedText(parser).ifEmpty { null }?.let { notViewable.add(it) } }
                    "ViewUndetermined" -> { readNormalizedText(parser).ifEmpty { null }?.let { viewUndetermined.add(it) } }
                    else -> skipElement(parser)
                }
            }

            ViewableImpression(id, viewable, notViewable, viewUndetermined)
        } catch (_: Throwable) {
            ViewableImpression(null, emptyList(), emptyList(), emptyList())
        }
    }

    // ------------------------- Extensions -------------------------
    private fun parseExtensions(parser: XmlPullParser): List<Extension> {
        return try {
            val exts = mutableListOf<Extension>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "Extension" -> {
                        // type is read before readInnerXml, which consumes the whole Extension
                        // through its END_TAG and returns its content as XML text.
                        try {
                            val type = parser.getAttributeValue(null, "type")
                            val inner = readInnerXml(parser)
                            exts.add(Extension(type, inner))
                        } catch (_: Throwable) {
                            skipElement(parser)
                        }
                    }
                    else -> skipElement(parser)
                }
            }

            exts
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // ------------------------- Creative Extensions -------------------------
    private fun parseCreativeExtensions(parser: XmlPullParser): List<CreativeExtension> {
        return try {
            val exts = mutableListOf<CreativeExtension>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "CreativeExtension" -> {
                        // Same pattern as parseExtensions, applied to <CreativeExtension>
                        // children.
                        try {
                            val type = parser.getAttributeValue(null, "type")
                            val inner = readInnerXml(parser)
                            exts.add(CreativeExtension(type, inner))
                        } catch (_: Throwable) {
                            skipElement(parser)
                        }
                    }
                    else -> skipElement(parser)
                }
            }

            exts
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // ------------------------- TrackingEvents -------------------------
    private fun parseTrackingEvents(parser: XmlPullParser): List<TrackingEvent> {
        return try {
            val tracking = mutableListOf<TrackingEvent>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name?.trim()) {
                    "Tracking" -> {
                        try {
                            // Both attributes are read before the text. An unknown or missing
                            // event name maps to OTHER_AD_INTERACTION, and the offset stays as raw
                            // text.
                            val eventAttr = parser.getAttributeValue(null, "event")
                            val offset = parser.getAttributeValue(null, "offset")
                            val value = readNormalizedText(parser)
                            // A Tracking element with a blank URL is dropped, not stored with an
                            // empty URL.
                            if (value.isNotBlank()) tracking.add(TrackingEvent(parseTrackingEvent(eventAttr), offset, value))
                        } catch (_: Throwable) { skipElement(parser) }
                    }
                    else -> skipElement(parser)
                }
            }
            tracking
        } catch (_: Throwable) {
            emptyList()
        }
    }



    // ---------------- Utility helpers ----------------

    private fun readText(parser: XmlPullParser): String {
        // Precondition: the parser is on a START_TAG. Otherwise it returns "" and leaves the
        // parser where it is. nextText returns the element's text and leaves the parser on its
        // END_TAG. It throws when the element has child elements, and any failure yields "".
        if (parser.eventType != XmlPullParser.START_TAG) return ""
        return try { parser.nextText().trim() } catch (_: Throwable) { "" }
    }

    private fun readNormalizedText(parser: XmlPullParser): String {
        if (parser.eventType != XmlPullParser.START_TAG) return ""
        // Every run of whitespace, including tabs and newlines, becomes one space before trimming,
        // so " a\n   b " gives "a b".
        return try { (parser.nextText() ?: "").replace("\\s+".toRegex(), " ").trim() } catch (_: Throwable) { "" }
    }

    /**
     * Precondition: the parser is on the element's START_TAG, counted as depth 1. The loop returns
     * when that element's END_TAG brings depth to 0, leaving the parser there for the caller's
     * loop. The element's own tags are excluded, so <Extension type="x"><A k="1">t</A></Extension>
     * gives <A k="1">t</A>. An empty element such as <B/> comes out as <B></B>. Comments are not
     * reported by next() and are dropped. Any failure returns "" for the whole element.
     */
    private fun readInnerXml(parser: XmlPullParser): String {
        return try {
            val sb = StringBuilder()
            var depth = 1
            while (depth > 0) {
                when (parser.next()) {
                    XmlPullParser.START_TAG -> {
                        // depth is raised before the name check, so nesting stays counted even
                        // when no opening tag is written.
                        depth++
                        val name = parser.name ?: continue
                        sb.append("<$name")
                        val count = parser.attributeCount
                        for (i in 0 until count) {
                            val attrName = parser.getAttributeName(i) ?: continue
                            val attrValue = parser.getAttributeValue(i) ?: ""
                            // Attribute values are re-escaped for '&' and '"' so they can sit
                            // inside double quotes again. For example, a"b&c becomes
                            // a&quot;b&amp;c.
                            val escaped = attrValue.replace("&", "&amp;").replace("\"", "&quot;")
                            sb.append(" $attrName=\"$escaped\"")
                        }
                        sb.append(">")
                    }
                    XmlPullParser.END_TAG -> {
                        // The END_TAG that brings depth to 0 belongs to the element itself and is
                        // not appended.
                        depth--
                        if (depth > 0) sb.append("</${parser.name ?: ""}>")
                    }
                    XmlPullParser.TEXT -> {
                        // Text is re-escaped for '&' and '<', so "a<b" is emitted as "a&lt;b".
                        // CDATA content below is wrapped again instead of escaped.
                        sb.append((parser.text ?: "").replace("&", "&amp;").replace("<", "&lt;"))
                    }
                    XmlPullParser.CDSECT -> {
                        sb.append("<![CDATA[${parser.text ?: ""}]]>")
                    }
                }
            }
            sb.toString()
        } catch (_: Throwable) { "" }
    }

    /**
     * Consumes one element, nested children included, and leaves the parser on its END_TAG. With
     * <A><B/></A> the depth goes 1, 2, 1, 0. Callers may call it after a parse that failed or
     * already finished, so any failure is swallowed.
     */
    private fun skipElement(parser: XmlPullParser) {
        try {
            // On any event other than START_TAG it does nothing. This is why callers can call it
            // after a child parser that already reached its end tag.
            if (parser.eventType != XmlPullParser.START_TAG) return
            var depth = 1
            while (depth != 0) {
                when (parser.next()) {
                    XmlPullParser.END_TAG -> depth--
                    XmlPullParser.START_TAG -> depth++
                }
            }
        } catch (_: Throwable) {
            // swallow - keep parser progressing where possible
        }
    }

    // ---------- Simple parsers for value types ----------

    private fun parseAdType(raw: String?): AdType = try {
        // The value is lowercased and trimmed, so "Audio " gives AUDIO; a missing or unknown value
        // gives VIDEO.
        when (raw?.lowercase()?.trim()) {
            "audio" -> AdType.AUDIO
            "hybrid" -> AdType.HYBRID
            else -> AdType.VIDEO
        }
    } catch (_: Throwable) { AdType.VIDEO }

    private fun parseDeliveryType(raw: String?): DeliveryType = try {
        // Only "streaming" (in any case, with spaces trimmed) gives STREAMING; every other value,
        // including null, gives PROGRESSIVE.
        when (raw?.lowercase()?.trim()) {
            "streaming" -> DeliveryType.STREAMING
            "progressive" -> DeliveryType.PROGRESSIVE
            else -> DeliveryType.PROGRESSIVE
        }
    } catch (_: Throwable) { DeliveryType.PROGRESSIVE }

    private fun parseTrackingEvent(raw: String?): TrackingEventType = try {
        // Unlike the other value parsers, this match is case-sensitive after trimming, so "Start"
        // or "START" gives OTHER_AD_INTERACTION, as does null.
        when (raw?.trim()) {
            "creativeView" -> TrackingEventType.CREATIVE_VIEW
            "loaded" -> TrackingEventType.LOADED
            "start" -> TrackingEventType.START
            "firstQuartile" -> TrackingEventType.FIRST_QUARTILE
            "midpoint" -> TrackingEventType.MIDPOINT
            "thirdQuartile" -> TrackingEventType.THIRD_QUARTILE
            "complete" -> TrackingEventType.COMPLETE
            "progress" -> TrackingEventType.PROGRESS
            "pause" -> TrackingEventType.PAUSE
            "resume" -> TrackingEventType.RESUME
            "rewind" -> TrackingEventType.REWIND
            "skip" -> TrackingEventType.SKIP
            "error" -> TrackingEventType.ERROR
            "mute" -> TrackingEventType.MUTE
            "unmute" -> TrackingEventType.UNMUTE
            "playerExpand" -> TrackingEventType.PLAYER_EXPAND
            "playerCollapse" -> TrackingEventType.PLAYER_COLLAPSE
            "acceptInvitation" -> TrackingEventType.ACCEPT_INVITATION
            "close" -> TrackingEventType.CLOSE
            "verificationNotExecuted" -> TrackingEventType.VERIFICATION_NOT_EXECUTED
            "otherAdInteraction" -> TrackingEventType.OTHER_AD_INTERACTION
            "interactiveStart" -> TrackingEventType.INTERACTIVE_START
            "closeLinear" -> TrackingEventType.CLOSE_LINEAR
            else -> TrackingEventType.OTHER_AD_INTERACTION
        }
    } catch (_: Throwable) { TrackingEventType.OTHER_AD_INTERACTION }

    /** An `<Impression>` URL with its id; a blank one is no impression (null). */
    private fun parseImpression(parser: XmlPullParser): Impression2? {
        // It has no catch of its own, so both callers wrap it in try. The id is read before the
        // text moves the parser.
        val id = parser.getAttributeValue(null, "id")
        return readNormalizedText(parser).ifBlank { null }?.let { Impression2(id, it) }
    }

    private fun parseAdSystem(parser: XmlPullParser): AdSystem = try {
        val version = parser.getAttributeValue(null, "version")
        val raw = readText(parser)
        // Blank text becomes "Unknown"; the version attribute may stay null.
        AdSystem(raw.ifBlank { "Unknown" }, version)
    } catch (_: Throwable) { AdSystem("Unknown", null) }

    // AdParameters: xmlEncoded attribute and CDATA (readText handles CDATA)
    private fun parseAdParameters(parser: XmlPullParser): AdParameters = try {
        // Only the exact string "true" or "false" converts; anything else, or a missing attribute,
        // means false.
        val xmlEncoded = parser.getAttributeValue(null, "xmlEncoded")?.toBooleanStrictOrNull() ?: false
        val value = readText(parser)
        AdParameters(value, xmlEncoded)
    } catch (_: Throwable) { AdParameters("", false) }

    // Pricing parsing with safe numeric coercion
    private fun parsePricing(parser: XmlPullParser): Pricing = try {
        // A missing model means "CPM" and a missing currency means "USD". A present but blank
        // currency stays an empty string after trimming.
        val model = parser.getAttributeValue(null, "model")?.trim() ?: "CPM"
        val currency = parser.getAttributeValue(null, "currency")?.trim() ?: "USD"
        val rawValue = readText(parser).ifEmpty { "0.0" }
        // Every character except digits and dots is removed: "$1,250.50" gives 1250.5, "-5" gives
        // 5.0, and "1.2.3" fails conversion and gives 0.0.
        val numeric = rawValue.replace("[^0-9.]".toRegex(), "").ifEmpty { "0.0" }
        val doubleValue = numeric.toDoubleOrNull() ?: 0.0
        // The model is uppercased before lookup, so "cpm" maps to CPM; an unknown model also falls
        // back to CPM.
        val pricingModel = runCatching { PricingModel.valueOf(model.uppercase()) }.getOrDefault(PricingModel.CPM)
        Pricing(pricingModel, currency, doubleValue)
    } catch (_: Throwable) { Pricing(PricingModel.CPM, "USD", 0.0) }

    // ---------------- ADM Parser (XmlPull) ----------------

    /**
     * Build a pull parser using the platform implementation, with namespace processing disabled.
     */
    private fun buildParser(setInputAction: XmlPullParser.() -> Unit): XmlPullParser = try {
        // With namespaces off, a prefixed name such as xsi:type is kept as one literal name, and
        // getAttributeValue(null, name) matches on that raw name.
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInputAction()
        // The input is set on the platform parser before it is wrapped, and the wrapper is what
        // every parse method receives.
        EofCheckingParser(parser)
    } catch (e: Throwable) {
        throw VastMessageException("Failed to build XML parser -L 1277 ", e)
    }

    /**
     * The platform parser answers END_DOCUMENT again and again when the markup stops inside an element, which
     * would keep every `while (parser.next() != END_TAG)` loop turning; this one fails such markup instead.
     */
    private class EofCheckingParser(private val parser: XmlPullParser) : XmlPullParser by parser {
        /**
         * Only next() is overridden. Through `by` delegation, nextTag, nextText and the other
         * calls go straight to the inner parser and skip this check. At depth 0, END_DOCUMENT is
         * returned normally.
         */
        override fun next(): Int = parser.next().also {
            if (it == XmlPullParser.END_DOCUMENT && parser.depth > 0) throw XmlPullParserException("Unexpected end of document", this, null)
        }
    }

    /**
     * Runs these steps in order: strip leading BOM characters, turn "\r\n" into "\n" before any
     * lone "\r" (so a CRLF pair becomes one newline, not two), drop NUL characters, trim, add the
     * xsi namespace, then escape stray ampersands. Any failure returns the input unchanged.
     */
    private fun sanitizeXml(input: String): String {
        return try {
            // Remove BOM if present
            val withoutBom = input.trimStart('\uFEFF')

            // Normalize line endings and strip NULs
            val sb = withoutBom
                .replace("\r\n", "\n")
                .replace("\r", "\n")
                .replace("\u0000", "") // strip NULs
                .trim()

            // Ensure xsi namespace is present if used
            val effective = if (sb.contains("xsi:") && !sb.contains("xmlns:xsi")) {
                // This runs only when "xsi:" appears without any "xmlns:xsi". The declaration is
                // inserted as the first attribute of the first "<VAST" in the text.
                sb.replaceFirst(
                    "<VAST",
                    "<VAST xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                )
            } else sb

            // Escape unescaped ampersands not part of CDATA
            escapeAmpersands(effective)
        } catch (_: Throwable) {
            input
        }
    }

    /**
     * Walks the text one segment at a time: text outside CDATA is escaped with ampersandRegex, and
     * each CDATA block is copied verbatim. For example, a&b<![CDATA[x&y]]>c&d becomes
     * a&amp;b<![CDATA[x&y]]>c&amp;d. Ampersands inside attribute values outside CDATA are escaped
     * too. Any failure returns the input unchanged.
     */
    private fun escapeAmpersands(input: String): String {
        try {
            val sb = StringBuilder(input.length)
            var i = 0
            while (i < input.length) {
                // find CDATA start marker
                val startCdata = input.indexOf("<![CDATA[", startIndex = i)
                if (startCdata == -1) {
                    // no more CDATA sections; escape remaining text
                    val tail = input.substring(i)
                    sb.append(tail.replace(ampersandRegex, "&amp;"))
                    break
                } else {
                    // append text before CDATA (escaped)
                    val before = input.substring(i, startCdata)
                    sb.append(before.replace(ampersandRegex, "&amp;"))

                    // find end of CDATA
                    val endCdata = input.indexOf("]]>", startIndex = startCdata + "<![CDATA[".length)
                    // An unterminated CDATA block is copied verbatim from its start marker to the
                    // end of the text, with no further escaping.
                    if (endCdata == -1) {
                        // malformed CDATA; append rest as-is
                        val rest = input.substring(startCdata)
                        sb.append(rest)
                        break
                    } else {
                        // append CDATA block verbatim
                        sb.append(input, startCdata, endCdata + 3)
                        // Adding 3 moves past the "]]>" marker, so the next search starts right
                        // after the block just copied.
                        i = endCdata + 3
                    }
                }
            }
            return sb.toString()
        } catch (_: Throwable) {
            return input
        }
    }
}
