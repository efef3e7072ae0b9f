/*
 * Ranks a media file by the value its type maps to in priorityMap; types not in the map get
 * Int.MAX_VALUE.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast4.MediaFile

class PriorityOrderSelector(private val priorityMap: Map<String, Int>) : (MediaFile) -> Int {
    override fun invoke(mediaFile: MediaFile): Int {
        return priorityMap[mediaFile.type] ?: Int.MAX_VALUE
    }
}
