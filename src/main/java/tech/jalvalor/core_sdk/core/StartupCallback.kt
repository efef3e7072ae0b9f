package tech.jalvalor.core_sdk.core

import android.content.Context
import tech.jalvalor.core_sdk.CrackleSdk

/**
 * The default listener after [SdkInitializer]: resumes the start-up work that waits on config (pending
 * initialize callbacks, then pre-caching). [attempt] is the start-up pass it follows, 1 for the first.
 */
internal class StartupCallback(
    context: Context,
    val attempt: Int
) : () -> Unit {
    /**
     * Keeps the application context so a late callback does not hold an Activity; the given
     * context is used if that is null.
     */
    private val context: Context = context.applicationContext ?: context

    override fun invoke() {
        CrackleSdk.triggerDelayedCaching(context)
    }
}
