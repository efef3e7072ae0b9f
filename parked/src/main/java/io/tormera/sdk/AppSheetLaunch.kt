/*
 * Shows the store app sheet for an ad by building a SkAdConfig from the reward's id and
 * advertising; dismissing or completing the sheet runs onComplete.
 */
package io.tormera.sdk

import android.app.Activity

class AppSheetLaunch(
    private val adConfig: Reward2,
    private val appSheetManager: ImpressionTracker,
    private val activity: Activity,
    private val onComplete: () -> Unit
){
    fun launch() {
        val skAdConfig = SkAdConfig(adConfig.id, adConfig.advertising)
        appSheetManager.appStore.showAppSheet(skAdConfig, activity, AppSheetCallback(onComplete))
    }
}
