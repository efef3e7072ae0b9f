/*
 * A callable that stores each received Rect in the given Compose state, replacing the previous
 * value.
 */
package io.tormera.sdk

import android.graphics.Rect
import androidx.compose.runtime.MutableState

internal class RectUpdater(
  private val rectState: MutableState<Rect?>
) : (Rect) -> Unit {

  override fun invoke(rect: Rect) {
    rectState.value = rect
  }
}
