package io.tormera.sdk

// Dismissing and completing the app sheet both end the flow the same way.
class AppSheetCallback(
    private val onComplete: () -> Unit
) : AppSheetListener {
    /**
     * Showing the sheet does not end the flow, so nothing runs here.
     */
    override fun onShown() {}

    override fun onDismissed() {
        onComplete()
    }

    override fun onCompleted() {
        onComplete()
    }
}
