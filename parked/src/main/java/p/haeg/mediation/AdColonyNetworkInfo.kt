/*
 * Fixed AdSdk id and version; isAvailable re-runs a class-presence check on every read.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk

internal class AdColonyNetworkInfo : NetworkInfo() {
    override val adSdk = AdSdk.ADCOLONY
    override val isAvailable: Boolean
        get() = ClassAvailability.isClassPresent("com.adcolony.sdk.AdColony")
    override val sdkVersion: String
        get() = "4.8.0"
}
