/*
 * Holds the SDK's process-wide flags and entry points. init stores the app package and launches a
 * coroutine on the IO scope that loads device IDs and then initializes request data. OMID
 * activation is posted separately to the main thread. The setters write into shared
 * DeviceIdProvider and RequestDataManager state, and setPubId and setRTBKey swallow any error.
 */
package tech.jalvalor.cracklertbsdk

import android.content.Context
import com.iab.omid.library.crackletech.Omid
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.core.domain.manager.RequestDataManager
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.DeviceIdProvider

object CrackleRtbSdk {
    /**
     * Set by the first init call; later calls skip setup.
     */
    val initialized: AtomicBoolean = AtomicBoolean(false)
    val omidActive: AtomicBoolean = AtomicBoolean(false)
    val coppaConsent: AtomicInteger = AtomicInteger(0)

    private fun activateOmid(context: Context) {
        try {
            Omid.activate(context)
            // Records whether OMID actually became active, so a failed activation leaves this
            // false.
            omidActive.set(Omid.isActive())
        } catch (_: Throwable) {
            // Ignore Omid Exception
        }
    }

    fun init(
        context: Context,
        function: Runnable,
    ) {
        // On a repeat call the callback runs at once on the caller's thread rather than after
        // initialization.
        if (initialized.get()) {
            return function.run()
        }
        initialized.set(true)
        DeviceIdProvider.appPackage.set(context.packageName)
        // IDs are loaded before RequestDataManager.initialize, which receives the callback.
        ThreadManager.sdkIOScope.launch {
            DeviceIdProvider.loadIds(context)
            RequestDataManager.initialize(context, function)
        }
        ThreadManager.runOnMainThread { activateOmid(context) }
    }

    fun setCoppa(consent: Int) {
        coppaConsent.set(consent)
        DeviceIdProvider.coppaFlag.set(consent)
    }

    fun setPubId(id: String) {
        try {
            RequestDataManager.user.id = id
        } catch (_: Throwable) {
        }
    }

    fun setRTBKey(key: String) {
        try {
            // Expects three parts separated by "~~~", each read with toBoolean, so only "true" in
            // any letter case gives true. With fewer parts the index throws and the error is
            // swallowed, but flags set before the throw stay set.
            val keys = key.split("~~~")
            val dev = keys[0].toBoolean()
            DeviceIdProvider.rtbEnabled.set(dev)
            val test = keys[1].toBoolean()
            DeviceIdProvider.rtbVerbose.set(test)
            val verb = keys[2].toBoolean()
            DeviceIdProvider.rtbTest.set(verb)
        } catch (_: Throwable) {
        }
    }
}
