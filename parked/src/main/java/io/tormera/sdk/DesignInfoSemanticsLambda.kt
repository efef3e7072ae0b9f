/*
 * Wraps setDesignInfoProvider as a reusable semantics block, so applying it to any receiver
 * attaches the held measurer as its design info provider.
 */
package io.tormera.sdk

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.setDesignInfoProvider

internal class DesignInfoSemanticsLambda(val measurer: Measurer) :
    (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.setDesignInfoProvider(measurer)
    }
}
