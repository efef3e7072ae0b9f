package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.asAndroidBitmap

/**
 * The view of a banner, as TormeraAds.createBanner answers it: the advertised app's icon and name and the install
 * button; a tap anywhere on it is the ad's click. Attached, it is shown by the refresh loop; detached, it ends.
 */
class TormeraAdView internal constructor(
    context: Context,
    private val actionListener: AdViewActionListener,
) : FrameLayout(context) {
    private val icon = ImageView(context)
    private val name = TextView(context)
    private val install = Button(context)
    private var content: BannerContent? = null

    init {
        addView(LinearLayout(context).apply {
            // The icon's size is 96 px, not dp, so it looks smaller on denser screens.
            addView(icon, LinearLayout.LayoutParams(96, 96))
            // Zero width with weight 1 lets the name fill the room the icon and button leave.
            addView(name, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(install)
        })
        install.setText(R.string.install)
        // The view and the button share one listener, so both count as the ad's click; before any
        // content a tap does nothing, and a context that is not an Activity passes null.
        val click = OnClickListener { content?.adsClickListener?.onAdViewClicked(context as? Activity, ClickSource.BANNER) }
        setOnClickListener(click)
        install.setOnClickListener(click)
    }

    internal fun updateContent(content: BannerContent) {
        this.content = content
        // A missing or failed icon clears the image.
        icon.setImageBitmap(content.headerIcon?.result?.getOrNull()?.asAndroidBitmap())
        name.text = content.toDownload
        onInstallClickUpdateUI(content.hasInstalled)
    }

    /** Installed offline: the reward is held until the connection comes back. */
    internal fun onInstallClickUpdateUI(installed: Boolean) {
        install.setText(if (installed) R.string.installed else R.string.install)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        actionListener.onStart()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // onStop runs before the view is reported destroyed.
        actionListener.onStop()
        actionListener.onViewDestroyed(this)
    }
}
