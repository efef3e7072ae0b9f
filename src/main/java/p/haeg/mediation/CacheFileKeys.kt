/*
 * Groups the file name with the two preference keys that track one cached file's last caching time
 * and whether it exists.
 */
package p.haeg.mediation

internal class CacheFileKeys(
    private val fileNameToCache: String,
    private val lastCachingTimePrefKey: String,
    private val existencePrefKey: String
) {
    fun getLastCachingTimePrefKey(): String = lastCachingTimePrefKey
    fun getFileName(): String = fileNameToCache
    fun getExistencePrefKey(): String = existencePrefKey
}
