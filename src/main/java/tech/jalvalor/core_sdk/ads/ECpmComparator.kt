package tech.jalvalor.core_sdk.ads

import kotlin.comparisons.compareValues
import tech.jalvalor.core_sdk.core.CacheAd

// Orders cached ads by eCPM, highest first.
internal class EcpmComparator : Comparator<CacheAd> {
    /**
     * Arguments are swapped so larger eCPM sorts first, e.g. 2.5 before 1.0.
     */
    override fun compare(o1: CacheAd, o2: CacheAd): Int {
        return compareValues(o2.crackleAd.eCpm, o1.crackleAd.eCpm)
    }
}
