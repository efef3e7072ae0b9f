/*
 * A fixed-size WebView for one banner creative that waits to load until it first shows on screen.
 * setAdData stores the markup. Then a pre-draw listener checks every frame for a non-empty visible
 * area. On the first visible frame it points mraid.js at the bundled asset, injects the OM SDK
 * script into the HTML and loads it. The flags loadStarted, viewShown and viewabilityReported let
 * updateViewability send an MRAID viewability event only after loading starts and only when the
 * reported state changes. destroyAd removes the listener, finishes the OMID session and schedules
 * destroy(). Page and link events are handled by BannerWebViewClient.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.webview

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import com.iab.omid.library.crackletech.ScriptInjector
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState
import tech.jalvalor.cracklertbsdk.core.domain.banner.mraid.MraidBridge
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants

internal class BannerWebView(
    context: Context,
    widthDp: Float = 300f,
    heightDp: Float = 250f,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Receives error reports from this view. It is assigned through setListener after
     * construction.
     */
    @JvmField internal var listener: WebViewAd? = null
    var adSession: AdSession? = null
    var adEvents: AdEvents? = null
    val mraidBridge = MraidBridge(this)
    internal var adMarkup: String = ""
    /**
     * Starts as LOADING. BannerWebViewClient sets it to DEFAULT when the page finishes.
     */
    internal var bannerAdState: AdState = AdState.LOADING
    /**
     * Set once by the pre-draw listener on the first visible frame, which keeps the markup from
     * loading twice.
     */
    val loadStarted = AtomicBoolean(false)
    /**
     * Starts true. It follows both view and window visibility.
     */
    val viewShown = AtomicBoolean(true)
    /**
     * The last visibility value sent to the creative. It starts false, so the first visible frame
     * after loading sends true.
     */
    val viewabilityReported = AtomicBoolean(false)
    /**
     * BannerWebViewClient checks this before opening a tapped link outside the app.
     */
    val externalLinksAllowed = AtomicBoolean(true)
    /**
     * Overwritten in init from the constructor arguments, and read by onMeasure.
     */
    private var widthDp: Float = 300f
    private var heightDp: Float = 250f

    /**
     * destroyAd checks isInitialized, because init can throw before this is assigned.
     */
    private lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener

    init {
        try {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowContentAccess = false
            settings.builtInZoomControls = false
            settings.displayZoomControls = false

            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            scrollBarStyle = SCROLLBARS_OUTSIDE_OVERLAY
            overScrollMode = OVER_SCROLL_NEVER

            settings.setSupportZoom(false)
            setLayerType(LAYER_TYPE_HARDWARE, null)

            this.widthDp = widthDp
            this.heightDp = heightDp

            webViewClient = BannerWebViewClient(this, context)

            // Loads the creative the first time the view is visible and keeps MRAID viewability in sync
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                // Visible means VISIBLE, alpha above zero and a global visible rect with non-zero
                // width and height. A view scrolled fully off screen fails getGlobalVisibleRect.
                // Any exception counts as not visible.
                val isVisible = try {
                    val clipBounds = Rect()
                    visibility == VISIBLE
                        && alpha > 0f
                        && getGlobalVisibleRect(clipBounds)
                        && clipBounds.height() > 0
                        && clipBounds.width() > 0
                } catch (_: Throwable) {
                    false
                }

                // getAndSet makes this branch run at most once. Empty markup still sets the flag,
                // so the error is reported once and loading is never retried.
                if (isVisible && !loadStarted.getAndSet(true)) {
                    try {
                        if (adMarkup == "") {
                            listener?.reportError("Empty Banner Adm ", true)
                        } else {
                            // Every "mraid.js" in the markup is rewritten to the asset path, so
                            // the creative loads the bundled copy.
                            adMarkup = adMarkup.replace("mraid.js", "file:///android_asset/mraid.js")
                            // The OM SDK script is read from assets and injected into the markup,
                            // then loaded with null base and history URLs.
                            loadDataWithBaseURL(
                                null,
                                ScriptInjector.injectScriptContentIntoHtml(
                                    resources.assets.open("omsdk-v1_5_2.js").bufferedReader().use { it.readText() },
                                    adMarkup),
                                "text/html",
                                "UTF-8",
                                null
                            )
                        }
                    } catch (e: Throwable) {
                        listener?.reportError("SET_DATA_EXCEPTION $e", true)
                    }
                }
                // Runs on every pre-draw, so viewability is rechecked each frame. Returning true
                // lets the frame draw.
                updateViewability(isVisible)
                true
            }
            viewTreeObserver.addOnPreDrawListener(preDrawListener)

        } catch (e: Throwable) {
            listener?.reportError("WEBVIEW_INIT_EXCEPTION $e", true)
        }
    }

    /**
     * Measures to the configured dp size converted by AdConstants.dpToPx, no matter what specs the
     * parent passes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            val width = AdConstants.dpToPx(context, widthDp)
            val height = AdConstants.dpToPx(context, heightDp)
            setMeasuredDimension(width, height)
            val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        } catch (_: Throwable) {
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        try {
            super.onVisibilityChanged(changedView, visibility)
            // The changed view may be an ancestor, so both it and this view must be VISIBLE.
            val isVisible = visibility == VISIBLE && this.visibility == VISIBLE
            viewShown.set(isVisible)
            updateViewability(isVisible)
        } catch (_: Throwable) { }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        try {
            super.onWindowVisibilityChanged(visibility)
            val isVisible = visibility == VISIBLE && this.visibility == VISIBLE
            // A hidden window, such as when the app goes to the background, clears viewShown, so a
            // visible state reported earlier is reset to false.
            viewShown.set(isVisible)
            updateViewability(isVisible)
        } catch (_: Throwable) { }
    }

    internal fun setAdData(adData: String) {
        adMarkup = adData
    }

    internal fun setListener(bannerWebViewListener: WebViewAd) {
        listener = bannerWebViewListener
    }

    /**
     * Example trace after loading starts, while shown, with false reported: visible = true stores
     * and sends true, and a repeat call sends nothing. If viewShown turns false while true was
     * reported, false is sent whatever the argument is. Before loading starts, nothing is sent.
     */
    internal fun updateViewability(visible: Boolean) {
        try {
            if (loadStarted.get()) {
                if (viewShown.get()) {
                    if (viewabilityReported.get() != visible) {
                        viewabilityReported.set(visible)
                        mraidBridge.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=$visible")
                    }
                } else if (viewabilityReported.get()) {
                    viewabilityReported.set(false)
                    mraidBridge.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=false")
                }
            }
        } catch (_: Throwable) { }
    }

    internal fun destroyAd() {
        try {
            // The listener is removed first, so later frames cannot start a load or send
            // viewability during teardown.
            if (::preDrawListener.isInitialized)
                viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            adSession?.finish()
            adSession = null
            // destroy() runs on the main thread 2000 ms later through ThreadManager.
            ThreadManager.runOnMainThreadWithDelayed({ destroy() }, 2000)
        } catch (e: Throwable) {
            listener?.reportError("DESTROY_BANNER_EXCEPTION $e", false)
        }
    }
}
