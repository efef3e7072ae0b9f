package io.tormera.sdk

import android.app.Activity

/**
 * A full-screen ad's behaviour as its screen drives it: the start of playback, its end, skips, clicks that lead to
 * the store, and the close that reports the show's outcome.
 */
internal interface FullscreenBehaviour {
    /** The failure the show ends with, if any; the close reports it. */
    var showError: ShowError?

    fun onStart()

    fun onCompletion()

    /**
     * decide gets what the skip leads to; CONFIRM means the user is asked before the ad ends.
     */
    fun confirmSkip(decide: (SkipDecision) -> Unit)

    fun display(activity: Activity, clickSource: ClickSource)

    fun show(activity: Activity, clickSource: ClickSource)

    fun claimLater(activity: Activity, clickSource: ClickSource)

    fun onDestroy()
}
