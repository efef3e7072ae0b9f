/*
 * Snapshot of what triggered a change, plus nullable network and app state.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor

internal data class BreathState (
    val trigger: ChangeSource,
    val connectionType: NetworkType?,
    val appState: AppStateMonitor.AppState?
)
