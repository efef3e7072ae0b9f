/*
 * Orders cached ads by eCPM, highest first, since b precedes a.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.CacheAd

class EcpmComparator : Comparator<CacheAd> {
    override fun compare(a: CacheAd, b: CacheAd): Int {
        return compareValues(b.crackleAd.eCpm, a.crackleAd.eCpm)
    }
}
