/*
 * Draws a drawable resource stretched to fill its parent, with 2 dp of padding on every side.
 */
package io.tormera.sdk

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * FillBounds ignores the image's aspect ratio, and the null content description leaves the image
 * unlabeled for accessibility services.
 */
@Composable
internal fun ImageComposable(
    @DrawableRes resId: Int
) = Image(
    painter = painterResource(resId),
    contentDescription = null,
    modifier = Modifier
        .fillMaxSize()
        .padding(2.dp),
    contentScale = ContentScale.FillBounds
)
