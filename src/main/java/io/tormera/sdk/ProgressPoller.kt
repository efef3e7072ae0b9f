/*
 * Polls the controller's video view about every 30 ms, reporting position and duration to
 * playbackListener on controller.dispatcher. The loop stops when the controller stops or the
 * position jumps forward. lastPosition is re-seeded on each poll call. A read that throws is
 * treated like a missing view and replaced by a fallback value.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.seconds

internal class ProgressPoller(private val controller: AdSessionController) {

    // The last observed playback position; each new position is compared against it.
    private var lastPosition = 0f

    suspend fun poll() {
        if (controller.isStopped.get()) {
            return
        }
        // Read once, so later duration changes go unseen. A failed read gives 1f.
        val duration = (try {
            controller.videoView?.duration?.toFloat()
        } catch (e: Exception) {
            null
        }) ?: 1f
        // Seeding with the current position keeps a resume at, say, 5000 from exceeding 300 over 0
        // and counting as a seek.
        lastPosition = (try {
            controller.videoView?.currentPosition?.toFloat()
        } catch (e: Exception) {
            null
        }) ?: 0f
        if (controller.isStopped.get()) return

        delay(1.seconds / 33)

        while (true) {
            val isPlaying = try {
                controller.videoView?.isPlaying
            } catch (e: Exception) {
                false
            }
            // A null or failed isPlaying read skips reporting this tick, but the loop continues.
            if (isPlaying == true) {
                val position = (try {
                    controller.videoView?.currentPosition?.toFloat()
                } catch (e: Exception) {
                    null
                }) ?: 1f
                // A position more than 300 above the last observed position counts as a seek and ends
                // polling after one report.
                if (position - lastPosition > 300f) {
                    controller.onSeekDetected()
                    break
                } else {
                    withContext(controller.dispatcher) {
                        controller.playbackListener?.onProgress(position, duration)
                    }
                    lastPosition = position
                }
            }
            // Checked every tick, so a stop ends polling within one delay.
            if (controller.isStopped.get()) break
            delay(1.seconds / 33)
        }
    }
}
