package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast4.MediaFile

/** Priority of a media file's type; unlisted types sort last. */
private class PriorityOrderSelector2(private val priorityMap: Map<String, Int>) :
    (MediaFile) -> Int {
    override fun invoke(mediaFile: MediaFile): Int {
        // Int.MAX_VALUE for types that are not in the map makes them sort after every listed type.
        return priorityMap[mediaFile.type] ?: Int.MAX_VALUE
    }
}
