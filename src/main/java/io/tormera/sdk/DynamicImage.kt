/*
 * Composable that shows a reward image sized by the device form. When a bitmap is loaded, it is
 * centred with rounded corners inside a padded box. When none is loaded, the bundled reward
 * drawable is shown at the same size.
 */
package io.tormera.sdk

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun DynamicImage(image: ImageBitmap?, ) {
    val tab = isTablet()
    val overlay = isLandscape()


    // Tablet is checked first, so a landscape tablet still gets 180.dp; other devices get 80.dp in
    // landscape and 100.dp otherwise.
    val imageModifier = Modifier
        .size(
            if(tab) 180.dp else if(overlay) 80.dp else 100.dp
        )

    if (image == null) {

        // No loaded image: fall back to the bundled reward drawable.
        Image(
            painter = painterResource(id = R.drawable.reward),
            contentDescription = "Default Dynamic Image",
            modifier = imageModifier
        )

    } else {


        // Padding comes after size, so it eats into the fixed box: a 100.dp portrait box leaves
        // 85.dp of height for the bitmap (5.dp top, 10.dp bottom), while landscape pads only 5.dp
        // at the bottom.
        Box(
            modifier = imageModifier.padding(start = 0.dp, top = if(overlay) 0.dp else 5.dp, end = 0.dp, bottom = if(overlay) 5.dp else 10.dp)
        ) {

            Image(
                bitmap = image,
                contentDescription = "Loaded Dynamic Image",
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(6.dp))
            )
        }
    }
}
