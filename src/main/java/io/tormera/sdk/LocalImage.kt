/*
 * Pairs an image source string with the result of loading it, which holds either a bitmap or the
 * failure.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

internal data class LocalImage(val source: String, val result: kotlin.Result<ImageBitmap>)
