package tech.jalvalor.cracklertbsdk.core.domain.utils

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The ids, flags and consent values the bid request and the privacy link carry.
 */
object DeviceIdProvider {
    val appPackage = AtomicReference("")
    val coppaFlag = AtomicInteger(0)
    val rtbEnabled = AtomicBoolean(false)
    val rtbVerbose = AtomicBoolean(false)
    val rtbTest = AtomicBoolean(false)
    val gdprApplies = AtomicInteger(0)

    @Volatile var packageName = ""
    @Volatile var tcString = ""
    @Volatile var gppString = ""
    @Volatile var advertisingId = ""
    @Volatile var idBucket = ""
    @Volatile var userAgent = ""

    /** The id the privacy (opt-out) page is opened with: the advertising id once it is known. */
    @Volatile var optOutId = ""

    /** The app's ids, which the error logs carry. */
    fun loadIds(context: Context) {
        packageName = context.packageName
        // Utils keeps its own copy of the package name; both are set here so they agree.
        Utils.packageName.set(context.packageName)
    }

    /** Follows the advertising id once it is read. */
    fun refresh() {
        // This copies the value rather than linking to it, so call refresh again after
        // advertisingId changes or optOutId keeps the old id.
        optOutId = advertisingId
    }
}
