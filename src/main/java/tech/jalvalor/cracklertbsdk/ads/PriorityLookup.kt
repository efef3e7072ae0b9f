/*
 * Maps a media file's MIME type to its rank in the given map. Types not in the map get
 * Int.MAX_VALUE, so they sort last in ascending order.
 */
package tech.jalvalor.cracklertbsdk.ads

import java.util.LinkedHashMap
import tech.jalvalor.cracklertbsdk.vast4.MediaFile

class PriorityLookup(
    private val priorityMap: LinkedHashMap<String, Int>
) : (MediaFile) -> Int {
    override fun invoke(mf: MediaFile): Int =
        priorityMap[mf.type] ?: Int.MAX_VALUE
}
