/*
 * Gathers app, consent and device details into shared objects used to build ad requests.
 * initialize sets the app identity, privacy strings and device extensions on the calling thread.
 * It then hands off to a background task that reads the advertising id, telephony, locale, screen
 * and hardware data and assigns device. The caller's Runnable runs only after device has been
 * built, so anything that reads device should wait for that callback. The user agent is resolved
 * on the main thread through ThreadManager and stored in DeviceIdProvider.
 */
package tech.jalvalor.cracklertbsdk.core.domain.manager

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.App
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Device
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Geo
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Regulation
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.User
import tech.jalvalor.cracklertbsdk.core.domain.extension.buildDeviceExtensions
import tech.jalvalor.cracklertbsdk.core.domain.extension.digest
import tech.jalvalor.cracklertbsdk.core.domain.extension.getNetworkType
import tech.jalvalor.cracklertbsdk.core.domain.extension.updateDeviceExtensions
import tech.jalvalor.cracklertbsdk.core.domain.utils.DeviceIdProvider
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal object RequestDataManager {

    /**
     * This is assigned at the end of collectDeviceInfo, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var device: Device
    lateinit var app: App

    /**
     * The id is a random UUID created once, when the object is first used, so it differs on every
     * process start.
     */
    val user = User(UUID.randomUUID().toString(), "")
    var deviceExtensions: DeviceExtensions? = null
    /**
     * This reads coppaConsent once, when the object is initialized, and initialize reassigns coppa
     * from a fresh read.
     */
    val regulation = Regulation(CrackleRtbSdk.coppaConsent.get(), 0, "", "")

    fun initialize(context: Context, function: Runnable) {

        // Any failure, or a null versionName, gives an empty version instead of stopping
        // initialization.
        val applicationVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Throwable) {
            ""
        }

        val pkgName = context.packageName

        DeviceIdProvider.packageName = pkgName
        app = App(pkgName, applicationVersion)

        // Consent strings stored by IAB TCF / GPP / US Privacy CMPs
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            DeviceIdProvider.tcString = prefs.getString("IABTCF_TCString", "") ?: ""
            // If any read here throws, for example getInt on a key stored with another type, the
            // catch skips the rest of this block and user and regulation keep their earlier
            // values.
            DeviceIdProvider.gdprApplies.set(prefs.getInt("IABTCF_gdprApplies", 0))
            DeviceIdProvider.gppString = prefs.getString("IABGPP_HDR_GppString", "") ?: ""
            val uspvalue = prefs.getString("IABUSPrivacy_String", "") ?: ""

            user.consent = DeviceIdProvider.tcString
            regulation.coppa = CrackleRtbSdk.coppaConsent.get()
            regulation.gdpr = DeviceIdProvider.gdprApplies.get()
            regulation.gpp = DeviceIdProvider.gppString
            regulation.usPrivacy = uspvalue.toString()
        } catch (_: Throwable) {
        }

        try {
            buildDeviceExtensions(context)
            updateDeviceExtensions(context)
        } catch (_: Throwable) {
        }

        // The rest runs off the calling thread because getAdvertisingIdInfo blocks and must not be
        // called on the main thread.
        ThreadManager.runBackgroundTask { collectDeviceInfo(context, function) }

    }

    private fun collectDeviceInfo(context: Context, function: Runnable) {

        val info = try {
            // A failure, such as Play services being unavailable, leaves info null, so the
            // advertising id below becomes empty.
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (t: Throwable) {
            null
        }

        try {
            val id = info?.id ?: ""
            DeviceIdProvider.advertisingId = id
            // Bucket in 1..100 derived from the advertising id
            DeviceIdProvider.idBucket = ((Math.abs(id.hashCode()) % 100) + 1).toString()
            DeviceIdProvider.refresh()
        } catch (t: Throwable) {
            DeviceIdProvider.idBucket = "0"
        }

        val manager = try {
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        } catch (_: Throwable) {
            null
        }

        // The user agent lookup is posted to the main thread, and collection continues here
        // without using its result.
        ThreadManager.runOnMainThread { loadUserAgent(context) }

        // The SIM network country is preferred, with the default locale as the fallback, and the
        // result is a three-letter code: "us" gives "USA". A code with no three-letter form throws
        // and gives an empty string.
        val country = try {
            val networkCountryIso = manager?.networkCountryIso ?: ""
            if (networkCountryIso.isEmpty()) {
                val locale = Locale.getDefault()
                locale.isO3Country
            } else {
                val locale = Locale("", networkCountryIso)
                locale.isO3Country
            }
        } catch (_: Throwable) {
            ""
        }

        val metrics = context.resources.displayMetrics

        val ssid = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Throwable) {
            ""
        }

        val tz = TimeZone.getDefault()
        val calendar = Calendar.getInstance(tz)
        // The offset is in minutes at the current instant, including daylight saving, so UTC+2
        // gives 7,200,000 ms / 60,000 = 120.
        val offset = tz.getOffset(calendar.time.time) / (1000 * 60)
        val geo = Geo(country, offset)

        val isFireTV =
            context.packageManager.hasSystemFeature("android.software.leanback")

        val isTV = try {
            val res = context.getSystemService(Context.UI_MODE_SERVICE)
            val uiModeManager = res as UiModeManager
            uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (_: Throwable) {
            false
        }

        val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // Both the LARGE and XLARGE layout sizes pass this check.
        val isTablet = size >= Configuration.SCREENLAYOUT_SIZE_LARGE
        // Device type: 3 for TV, 5 for large screens, 4 otherwise
        var type = if (isTV || isFireTV) {
            3
        } else if (isTablet) {
            5
        } else {
            4
        }

        val brand = Build.BRAND ?: ""
        val make = Build.MODEL ?: ""
        val os = Build.VERSION.RELEASE ?: ""
        val devicetype = Build.HARDWARE ?: ""
        val language = (Locale.getDefault().language) ?: ""
        val carrier = manager?.networkOperatorName ?: ""

        val configuration = context.resources.configuration
        // This gives, for example, "310-260", and when the values are undefined both are 0, giving
        // "0-0".
        val mccmnc = "${configuration.mcc}-${configuration.mnc}"

        val networkType = context.getNetworkType()
        // The arguments are positional and must follow the Device constructor's order. ANDROID_ID
        // is passed only as its SHA-1 and MD5 digests, and deviceExtensions is whatever the field
        // holds at this moment.
        device = Device(
            geo,
            type,
            brand,
            make,
            os,
            devicetype,
            metrics.heightPixels,
            metrics.widthPixels,
            metrics.densityDpi,
            metrics.density,
            language,
            carrier,
            mccmnc,
            networkType,
            DeviceIdProvider.advertisingId,
            context.digest(ssid, "SHA-1"),
            context.digest(ssid, "MD5"),
            deviceExtensions
        )
        // This runs on the thread ThreadManager gave this task, and only after device has been
        // assigned.
        function.run()
    }

    /**
     * The WebView default agent is used first. If it is empty or the call throws, the http.agent
     * system property is used, and "-2" is used when that property is null.
     */
    private fun loadUserAgent(context: Context) {
        val userAgent = try {
            val defaultAgent = WebSettings.getDefaultUserAgent(context)
            defaultAgent.ifEmpty {
                System.getProperty("http.agent") ?: "-2"
            }
        } catch (_: Throwable) {
            val legacyAgent = System.getProperty("http.agent")
            legacyAgent ?: "-2"
        }

        DeviceIdProvider.userAgent = userAgent
    }
}
