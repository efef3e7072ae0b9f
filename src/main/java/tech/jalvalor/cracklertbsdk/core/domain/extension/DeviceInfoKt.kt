/*
 * Gathers device state for ad requests and keeps it on RequestDataManager.deviceExtensions.
 * buildDeviceExtensions creates a new DeviceExtensions, fills it with Settings.Global and
 * Settings.System strings read through getGlobalSetting and getSystemSetting, and stores it.
 * updateDeviceExtensions then writes hardware and runtime fields into whatever object is stored
 * there, so it does nothing while that is null. Each reader catches Throwable and falls back to
 * "", 0 or false rather than failing.
 */
package tech.jalvalor.cracklertbsdk.core.domain.extension

import android.Manifest
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import java.security.MessageDigest
import java.util.TimeZone
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions
import tech.jalvalor.cracklertbsdk.core.domain.manager.RequestDataManager

/**
 * Returns the lowercase hex digest of the string's UTF-8 bytes under the named algorithm. It
 * returns "" for empty input, an unknown algorithm or any exception, and it never reads the
 * Context receiver.
 */
fun Context.digest(string: String, algorithm: String): String {
    return try {
        if (string.isEmpty()) return ""

        val md = MessageDigest.getInstance(algorithm)
        md.update(string.toByteArray())
        val digest = md.digest()
        val sb = StringBuffer()
        for (b in digest) {
            // OR-ing in 0x100 forces three hex digits, so substring(1) keeps exactly two, with a
            // leading zero where needed: byte 5 gives 0x105, "105", "05"; byte -1 masks to 0xFF,
            // then gives 0x1FF, "1ff", "ff".
            sb.append(Integer.toHexString((b.toInt() and 0xFF) or 0x100).substring(1))
        }
        sb.toString()
    } catch (ignored: Throwable) {
        ""
    }
}

/**
 * True when the caller holds ACCESS_NETWORK_STATE and a default network exists; that network's
 * capabilities are not checked. A null context, a missing permission or an exception gives false.
 */
fun isNetworkAvailable(context: Context?): Boolean {
    if (context == null) return false
    return try {
        val hasPerm = context.checkCallingOrSelfPermission(
            "android.permission.ACCESS_NETWORK_STATE"
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasPerm) return false
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetwork != null
    } catch (ignored: Throwable) {
        false
    }
}

/**
 * Returns 0 when the service is missing, the transport is none of those tested, or anything
 * throws. Returns 3 for no active network, no capabilities or an unlisted cellular subtype; 1 and
 * 2 for ethernet and Wi-Fi; 4 to 7 for groups of cellular subtypes.
 */
fun Context.getNetworkType(): Int {
    return try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return 0
        val network = cm.activeNetwork ?: return 3 // No Network
        val cap = cm.getNetworkCapabilities(network) ?: return 3
        // Order matters: a network reporting both ethernet and Wi-Fi yields 1.
        when {
            cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
            cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                // The cellular code comes from the NetworkInfo subtype of the same network, and a
                // null NetworkInfo gives 3; for example, subtype 13 falls in the third group and
                // returns 6.
                val info = cm.getNetworkInfo(network) ?: return 3
                when (info.subtype) {
                    in intArrayOf(7, 4, 2, 1, 11) -> 4
                    in intArrayOf(5, 6, 12, 10, 3, 9, 8, 14) -> 5
                    in intArrayOf(15, 13) -> 6
                    20 -> 7
                    else -> 3
                }
            }
            else -> 0
        }
    } catch (ignored: Throwable) {
        0
    }
}

/**
 * Stores a brand-new object, replacing any earlier one, so fields written by
 * updateDeviceExtensions before this call are lost until it runs again.
 */
fun buildDeviceExtensions(context: Context) {
    val cr = context.contentResolver
    val extensions = DeviceExtensions()
    try {
        extensions.apply {
            // The getters catch their own errors and give "" for absent keys, so the outer catch
            // only guards the property setters. If one setter throws, the object is still stored
            // with the fields assigned before it.
            airplaneMode = getGlobalSetting(cr, "airplane_mode_on")
            alwaysFinishActivities = getGlobalSetting(cr, "always_finish_activities")
            appIdleConstants = getGlobalSetting(cr, "app_idle_constants")
            appStandbyEnabled = getGlobalSetting(cr, "app_standby_enabled")
            batteryStatsConstants = getGlobalSetting(cr, "battery_stats_constants")
            dataRoaming1 = getGlobalSetting(cr, "data_roaming1")
            dataRoaming = getGlobalSetting(cr, "data_roaming")
            defaultRestrictBackgroundData = getGlobalSetting(cr, "default_restrict_background_data")
            forceAllowOnExternal = getGlobalSetting(cr, "force_allow_on_external")
            forceResizableActivities = getGlobalSetting(cr, "force_resizable_activities")
            headsUpNotificationsEnabled = getGlobalSetting(cr, "heads_up_notifications_enabled")
            lowPower = getGlobalSetting(cr, "low_power")
            mobileDataAlwaysOn = getGlobalSetting(cr, "mobile_data_always_on")
            ringerMode = getSystemSetting(cr, "mode_ringer")
            musicInWhiteList = getGlobalSetting(cr, "music_in_white_list")
            needTracking = getGlobalSetting(cr, "need_tracking")
            nightDisplayForcedAutoModeAvailable = getGlobalSetting(cr, "night_display_forced_auto_mode_available")
            packageVerifierEnable = getGlobalSetting(cr, "package_verifier_enable")
            passportAdStatus = getGlobalSetting(cr, "passport_ad_status")
            personalizedAdEnabled = getGlobalSetting(cr, "personalized_ad_enabled")
            preferredNetworkMode = getGlobalSetting(cr, "preferred_network_mode")
            setInstallLocation = getGlobalSetting(cr, "set_install_location")
            stayOnWhilePluggedIn = getGlobalSetting(cr, "stay_on_while_plugged_in")
            sysUidCpuPower = getGlobalSetting(cr, "sys_uidcpupower")
            userAggregate = getGlobalSetting(cr, "user_aggregate")
            wifiOn = getGlobalSetting(cr, "wifi_on")
            zenMode = getGlobalSetting(cr, "zen_mode")
            zramEnabled = getGlobalSetting(cr, "zram_enabled")

            // From here on, all keys are read from Settings.System.
            accelerometerRotation = getSystemSetting(cr, "accelerometer_rotation")
            contrastAlpha = getSystemSetting(cr, "contrast_alpha")
            deviceLevelList = getSystemSetting(cr, "deviceLevelList")
            dimScreen = getSystemSetting(cr, "dim_screen")
            displayColorMode = getSystemSetting(cr, "display_color_mode")
            fontScale = getSystemSetting(cr, "font_scale")
            isSmallWindow = getSystemSetting(cr, "is_small_window")
            screenAutoBrightnessAdj = getSystemSetting(cr, "screen_auto_brightness_adj")
            screenBrightness = getSystemSetting(cr, "screen_brightness")
            screenBrightnessMode = getSystemSetting(cr, "screen_brightness_mode")
            screenGameMode = getSystemSetting(cr, "screen_game_mode")
            screenOffTimeout = getSystemSetting(cr, "screen_off_timeout")
            systemLocales = getSystemSetting(cr, "system_locales")
            userRotation = getSystemSetting(cr, "user_rotation")
            volumeMusic = getSystemSetting(cr, "volume_music")
        }
    } catch (ignored: Throwable) { }
    // Assigned outside the try, so a partly filled object is still published.
    RequestDataManager.deviceExtensions = extensions
}

/**
 * Settings.Global value, or "" when the key is absent or the lookup throws, so callers never see
 * null.
 */
fun getGlobalSetting(cr: ContentResolver?, key: String?): String =
    try { Settings.Global.getString(cr, key) ?: "" } catch (ignored: Throwable) { "" }

fun getSystemSetting(cr: ContentResolver?, key: String?): String =
    try { Settings.System.getString(cr, key) ?: "" } catch (ignored: Throwable) { "" }

/**
 * Each field has its own try, so one failing reader leaves only that field at 0, false or "" and
 * the others are still refreshed.
 */
fun updateDeviceExtensions(context: Context) {
    try {
        RequestDataManager.deviceExtensions?.apply {
            // Bytes are divided by 1024 twice to give whole megabytes: 4096-byte blocks times
            // 16,000,000 blocks is 65,536,000,000 bytes, which becomes 62,500.
            totalInternalMemory = try {
                val stat = StatFs(Environment.getDataDirectory().path)
                val total = stat.blockSizeLong * stat.blockCountLong
                ((total / 1024L) / 1024L).toInt()
            } catch (ignored: Throwable) { 0 }

            // Counts only the blocks available to apps, so the result can be lower than the count
            // of free blocks.
            availableInternalMemory = try {
                val stat = StatFs(Environment.getDataDirectory().path)
                val avail = stat.blockSizeLong * stat.availableBlocksLong
                ((avail / 1024L) / 1024L).toInt()
            } catch (ignored: Throwable) { 0 }

            batteryLevel = try {
                val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            } catch (ignored: Throwable) { 0 }

            isBatterySaver = try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.isPowerSaveMode
            } catch (ignored: Throwable) { false }

            // Masks uiMode to the night bits. Only UI_MODE_NIGHT_YES yields true, so an undefined
            // night mode or a missing configuration reads as false.
            isDarkMode = try {
                val night = context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
                night != Configuration.UI_MODE_NIGHT_NO &&
                        night == Configuration.UI_MODE_NIGHT_YES
            } catch (ignored: Throwable) { false }

            timeZone = try { TimeZone.getDefault().id } catch (ignored: Throwable) { "" }

            // Scans every network known to ConnectivityManager, not just the active one, and is
            // true if any of them has the VPN transport.
            isVPN = try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networks = cm.allNetworks
                networks.any { network ->
                    cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                }
            } catch (ignored: Throwable) { false }

            isSDCardAvl = try { Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED } catch (ignored: Throwable) { false }

            isBluetoothOn = try {
                // Both BLUETOOTH_CONNECT and BLUETOOTH must be granted; otherwise, or when there
                // is no default adapter, the field is false.
                if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                    BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
                } else false
            } catch (ignored: Throwable) { false }

            isWired = try { (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isWiredHeadsetOn } catch (ignored: Throwable) { false }

            // The low-memory threshold from MemoryInfo, converted from bytes to whole megabytes in
            // the same way as storage.
            memoryThreshold = try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val info = ActivityManager.MemoryInfo()
                am.getMemoryInfo(info)
                ((info.threshold) / 1024L / 1024L).toInt()
            } catch (ignored: Throwable) { 0 }

            lowMemory = try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val info = ActivityManager.MemoryInfo()
                am.getMemoryInfo(info)
                info.lowMemory
            } catch (ignored: Throwable) { false }

            isDebug = false
        }
    } catch (ignored: Throwable) { }
}
