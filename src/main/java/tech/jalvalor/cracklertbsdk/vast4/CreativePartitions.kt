/*
 * Splits creatives into two lists by whether they carry a usable resource. The companion split
 * looks at companions, and the icon split looks at linear icons. A usable resource is a static,
 * iframe or HTML resource. Both functions put each creative into exactly one of the two lists, in
 * input order, returned as (with, without). Any exception thrown while scanning gives two empty
 * lists instead of reaching the caller.
 */
package tech.jalvalor.cracklertbsdk.vast4

/**
 * Creative-partition helpers.
 *
 * Partitions companion/icon creatives into those with a resolvable resource
 * (HTML, iframe, or static) vs. those without.
 */
internal object CreativePartitions {

    fun partitionByNonLinearResource(creatives: List<Creative>): Pair<List<Creative>, List<Creative>> =
        runCatching {
            val with = mutableListOf<Creative>()
            val without = mutableListOf<Creative>()
            creatives.forEach { creative ->
                val companions = creative.companionAds?.companions
                // Null companionAds, null companions and an empty list all count as no resource.
                // One qualifying companion among many is enough to send the creative to the first
                // list.
                if (companions.isNullOrEmpty()) {
                    without.add(creative)
                } else {
                    val hasResource = companions.any { comp ->
                        comp.staticResource != null ||
                                comp.iFrameResource != null ||
                                comp.htmlResource != null
                    }
                    if (hasResource) with.add(creative) else without.add(creative)
                }
            }
            with to without
        }.getOrDefault(emptyList<Creative>() to emptyList())

    fun partitionByLinearResource(creatives: List<Creative>): Pair<List<Creative>, List<Creative>> =
        runCatching {
            val with = mutableListOf<Creative>()
            val without = mutableListOf<Creative>()
            creatives.forEach { creative ->
                val icons = creative.linear?.icons
                // Same rule as the companion split, applied to linear icons: a creative with no
                // linear part, or with no icons, goes to the second list.
                if (icons.isNullOrEmpty()) {
                    without.add(creative)
                } else {
                    val hasResource = icons.any { icon ->
                        icon.staticResource != null ||
                                icon.iFrameResource != null ||
                                icon.htmlResource != null
                    }
                    if (hasResource) with.add(creative) else without.add(creative)
                }
            }
            with to without
        }.getOrDefault(emptyList<Creative>() to emptyList())
}
