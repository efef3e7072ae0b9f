/*
 * Composable row that shows an optional app icon beside the install button; the row and the button
 * share the same onClick and enabled flag. Height and spacing are larger on tablets.
 */
package io.tormera.sdk

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun SmallInstallButton(modifier: Modifier, icon: ImageBitmap?, enabled: Boolean, onClick: () -> Unit) {
    val isTablet = isTablet()
    // The whole row is clickable, so tapping the icon also triggers onClick. Height is 70.dp on
    // tablets and 55.dp otherwise, with spacing of 20.dp or 10.dp.
    Row(
        modifier = modifier
            .height(height = if (isTablet) 70.dp else 55.dp)
            .wrapContentWidth()
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(space = if (isTablet) 20.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null icon only the button is shown; otherwise the icon fills the row height and
        // is clipped to 6.dp corners.
        icon?.let {
            Image(
                bitmap = icon,
                contentDescription = "Install App Icon",
                modifier = Modifier
                    .fillMaxHeight()
                    .clip(shape = RoundedCornerShape(6.dp)),
            )
        }
        // The label is read from R.string.install, so it follows the device locale; the test tag
        // lets UI tests find this button.
        installButton(
            modifier = Modifier
                .testTag("smallInstallButton_AdActivity")
                .fillMaxHeight(),
            onClick = onClick,
            enabled = enabled,
            text = LocalContext.current.resources.getString(R.string.install),
        )
    }
}
