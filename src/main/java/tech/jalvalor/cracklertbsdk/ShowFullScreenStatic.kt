/*
 * Shows HTML ad markup full screen in a WebView and reports outcomes through the static listener.
 * onCreate starts a five-second render deadline, reads the markup and close-button config from the
 * intent, then configures and loads the WebView and hides the system bars. Page scripts call into
 * the activity through the "android" JavaScript interface to allow the back key or to reveal the
 * close button, which layoutCloseButton places from the "close" config. Pause, resume and focus
 * changes are passed to the page's countdown and to the MRAID bridge, and onDestroy tears the
 * WebView down.
 */
package tech.jalvalor.cracklertbsdk

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState
import tech.jalvalor.cracklertbsdk.core.domain.banner.mraid.MraidBridge
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.DeviceIdProvider
import tech.jalvalor.cracklertbsdk.listeners.AdEventListener
import tech.jalvalor.cracklertbsdk.vast.VastConstants

class ShowFullScreenStatic : AppCompatActivity() {
	var webView: WebView? = null
	var adSession: AdSession? = null
	var adEvents: AdEvents? = null

	internal var mraidBridge: MraidBridge? = null
	var iconDisplay: Boolean = false

	var createTime: Long = 0L
	var loadStartTime: Long = 0L
	/**
	 * Tracks whether pause handling has run, so focus changes don't repeat onPause or onResume.
	 */
	val paused = AtomicBoolean(false)
	var adMarkup: String = ""
	val rendered = AtomicBoolean(false)
	val state: AdState = AdState.LOADING

	var configParams: String = ""
	/**
	 * The "close" object of configParams; layoutCloseButton reads control_size, padding, both
	 * alignments and both colors from it.
	 */
	var closeConfig: JSONObject = JSONObject()

	/**
	 * Stays false until page script calls enableBackPress; until then the back key is ignored.
	 */
	val backPressEnabled: AtomicBoolean =  AtomicBoolean(false)
	val closing: AtomicBoolean = AtomicBoolean(false)

	companion object {
		// Static, so every instance shares it, and it must be set before the activity starts to
		// receive any callback.
		@JvmField
		var listener: AdEventListener? = null

		private fun onRenderTimeout(activity: ShowFullScreenStatic) {
			// Runs five seconds after onCreate; unless rendered has been set by then, the ad fails
			// with code 402 and the activity closes. The reported time is loadStartTime minus
			// createTime, e.g. 1040 − 1000 = 40 ms. It is negative if setupWebView never ran and
			// loadStartTime stayed 0.
			if (!activity.rendered.get()) {
				listener?.onAdFailedToDisplay(
					402,
					"STATIC_SLOW_ACTIVITY_RENDER_ERR and time to load ${(activity.loadStartTime - activity.createTime)} "
				)
				activity.finish()
			}
		}

		private fun showCloseButton(btnClose: ImageView, function: ShowFullScreenStatic) {
			try {
				btnClose.visibility = View.VISIBLE
				// The config layout is applied as the button becomes visible; any failure closes
				// the activity.
				function.layoutCloseButton()
				btnClose.setOnClickListener { v ->
					onCloseClicked(function, v)
				}
			} catch (t: Throwable) {
				function.finish()
			}
		}

		private fun onCloseClicked(function: ShowFullScreenStatic, v: View) {
			listener?.onAdDismissed()
			function.finish()
		}

		private fun openPrivacyUrl(privacyUrl: String, activity: ShowFullScreenStatic, v: View) {
			// A failure to start a viewer, such as no app handling the URL, is ignored and the ad
			// stays open.
			try {
				activity.startActivity(
					Intent(
						Intent.ACTION_VIEW,
						Uri.parse(privacyUrl)
					)
				)
			} catch (_: Throwable) {
				// ignore
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	fun setupWebView() {
		try {
			val webSettings = webView?.settings
			webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
			// Exposes this activity to page scripts as window.android; the page can call only the
			// methods marked @JavascriptInterface.
			webView?.addJavascriptInterface(this, "android")
			webSettings?.cacheMode = WebSettings.LOAD_DEFAULT
			webSettings?.javaScriptEnabled = true
			webSettings?.mediaPlaybackRequiresUserGesture = false
			webSettings?.setSupportZoom(false)
			webSettings?.builtInZoomControls = false
			webSettings?.displayZoomControls = false
			webSettings?.domStorageEnabled = true
			webSettings?.loadsImagesAutomatically = true
			webSettings?.setSupportMultipleWindows(false)
			webSettings?.loadWithOverviewMode = true
			webSettings?.useWideViewPort = true
			webSettings?.javaScriptCanOpenWindowsAutomatically = true
			webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
			webSettings?.allowFileAccess = false
			webSettings?.allowContentAccess = false
			webView?.setBackgroundColor(Color.BLACK)
			// Taken just before loading, so the render-timeout message shows how long setup took
			// after onCreate.
			loadStartTime = System.currentTimeMillis()
			webView?.loadDataWithBaseURL(null, adMarkup, "text/html", "UTF-8", null)
			try {
				val cm = CookieManager.getInstance()
				cm.setAcceptCookie(true)
				cm.setAcceptThirdPartyCookies(webView, true)
			} catch (_: Throwable) {
			}
			webView?.webChromeClient = CrackleWebChromeClient()
			webView?.webViewClient = AdWebViewClient(this)
		} catch (t: Throwable) {
			// A setup failure is reported as code 1003 with the message and stack trace, and the
			// activity closes.
			listener?.onAdFailedToDisplay(1003, t.message + "\n" + t.stackTrace.joinToString("\n"))
			finish()
		}

	}

	@JavascriptInterface
	fun enableBackPress() {
		try {
			backPressEnabled.set(true)
		} catch (_: Throwable) {

		}
	}

	@JavascriptInterface
	fun enableCloseActivity() {
		// JavaScript interface calls arrive on a WebView background thread, so the view change is
		// posted to the main thread.
		val btnClose = findViewById<ImageView>(R.id.btnClose)!!
		ThreadManager.runOnMainThread { showCloseButton(btnClose, this) }
	}

	override fun onBackPressed() {
		try {
			// The back key is consumed silently until the page enables it; after that, the
			// dismissal is reported and the activity finishes.
			if (backPressEnabled.get()) {
				super.onBackPressed()
				listener?.onAdDismissed()
				finish()
			}
		} catch (_: Throwable) {
			//ignore
		}
	}

	fun layoutCloseButton() {
		try {
			val btnClose = findViewById<ImageView>(R.id.btnClose)!!
			// getInt and getString throw if a key is missing; the catch below then closes the ad.
			val controlSize = closeConfig.getInt("control_size")
			val horizontalAlignment = closeConfig.getString("horizontal_alignment")
			val verticalAlignment = closeConfig.getString("vertical_alignment")
			val padding = closeConfig.getInt("padding")
			val foregroundColor = closeConfig.getString("foreground_color")
			val backgroundColor = closeConfig.getString("background_color")
			val closeButtonLayoutParams = btnClose.layoutParams as RelativeLayout.LayoutParams
			val controlSizeFloat = controlSize.toFloat()
			// control_size is in dp and is scaled by screen density, e.g. 30 dp at density 2.5
			// gives 75 px.
			closeButtonLayoutParams.width = try {
				(controlSizeFloat * resources.displayMetrics.density).toInt()
			} catch (t: Throwable) {
				75
			}
			closeButtonLayoutParams.height = try {
				(controlSizeFloat * resources.displayMetrics.density).toInt()
			} catch (t: Throwable) {
				75
			}
			// Clears earlier alignment rules so that a new layout doesn't combine with old ones.
			closeButtonLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeButtonLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			closeButtonLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
			closeButtonLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
			// Values other than top/bottom and left/right add no rule, which leaves that axis at
			// the RelativeLayout default.
			when (verticalAlignment.lowercase()) {
				"top" -> closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
				"bottom" -> closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			}
			when (horizontalAlignment.lowercase()) {
				"left" -> closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
				"right" -> closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
			}
			// Padding is applied as raw pixels on the two edges the button is pinned to; any other
			// combination keeps the existing margins.
			if (verticalAlignment.equals("top", true) &&
				horizontalAlignment.equals("left", true)
			) {
				closeButtonLayoutParams.setMargins(padding, padding, 0, 0)
			} else if (verticalAlignment.equals("top", true) &&
				horizontalAlignment.equals("right", true)
			) {
				closeButtonLayoutParams.setMargins(0, padding, padding, 0)
			} else if (verticalAlignment.equals("bottom", true) &&
				horizontalAlignment.equals("left", true)
			) {
				closeButtonLayoutParams.setMargins(padding, 0, 0, padding)
			} else if (verticalAlignment.equals("bottom", true) &&
				horizontalAlignment.equals("right", true)
			) {
				closeButtonLayoutParams.setMargins(0, 0, padding, padding)
			}
			btnClose.scaleType = ImageView.ScaleType.CENTER_INSIDE
			btnClose.layoutParams = closeButtonLayoutParams
			btnClose.requestLayout()
			// parseColor throws on an unparseable color string, which also closes the ad.
			btnClose.setColorFilter(
				Color.parseColor(foregroundColor),
				android.graphics.PorterDuff.Mode.SRC_IN
			)
			btnClose.setBackgroundColor(Color.parseColor(backgroundColor))
		} catch (ignored: Throwable) {
			finish()
		}
	}

	fun setupPrivacyButton() {
		try {
			val privacyUrl = "https://adprovider.example/ad-opt-out/${DeviceIdProvider.optOutId}"
			// The button is shown and wired only if it is found; errors here leave the ad running
			// without it.
			val btnPrivacy = findViewById<ImageView>(R.id.btnPrivacy)!!
			btnPrivacy.visibility = View.VISIBLE
			btnPrivacy.setOnClickListener { v ->
				openPrivacyUrl(privacyUrl, this, v)
			}
		} catch (_: Throwable) {
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		try {
			super.onCreate(savedInstanceState)
			createTime = System.currentTimeMillis()
			// Scheduled first, so the deadline counts from activity creation even though the
			// markup loads later.
			ThreadManager.runOnMainThreadWithDelayed(
				{ onRenderTimeout(this) },
				5000L
			) // the ad has 5s to report that it rendered
			adMarkup = intent.getStringExtra("ad_markup") ?: ""
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			// Falls back to the VAST controls config when none is passed. Either config must
			// contain a "close" object, or the failure is reported as code 900.
			configParams = intent.getStringExtra("config_params") ?: VastConstants.controlsConfigJson
			this.closeConfig = JSONObject(configParams).getJSONObject("close")
			setContentView(R.layout.activity_ad)
			webView = findViewById(R.id.webView)
			// The bridge is created only when the layout supplies a WebView.
			mraidBridge = webView?.let { MraidBridge(it) }
			iconDisplay = intent.getBooleanExtra("icon_display", false)
			setupWebView()
			hideSystemUi()
		} catch (t: Throwable) {
			listener?.onAdFailedToDisplay(900, t.message + "\n" + t.stackTrace.joinToString("\n"))
			finish()
		}
	}


	override fun onDestroy() {
		try {
			// The OMID session is finished before the WebView it measures is destroyed.
			adSession?.finish()
			adSession = null
			super.onDestroy()
			// The WebView is detached from its parent before it is stopped and destroyed.
			val parent = webView?.parent as? ViewGroup
			parent?.removeView(webView)
			webView?.stopLoading()
			webView?.onPause()
			webView?.clearHistory()
			webView?.clearCache(true)
			webView?.removeAllViews()
			webView?.destroy()
		} catch (_: Throwable) {
		}
	}

	override fun onPause() {
		try {
			super.onPause()
			webView?.onPause()
			paused.set(true)
			// Sets a page-level countdownPaused global so the ad's timer stops, and tells MRAID
			// content it is hidden.
			webView?.evaluateJavascript("countdownPaused = true;", null)
			mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=false")
		} catch (_: Throwable) {
		}
	}

	override fun onResume() {
		try {
			super.onResume()
			webView?.onResume()
			paused.set(false)
			webView?.evaluateJavascript("countdownPaused = false;", null)
			mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=true")
		} catch (_: Throwable) {

		}
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		try {
			super.onWindowFocusChanged(hasFocus)
			// onPause and onResume are called directly on focus loss and gain; the paused flag
			// keeps each from running twice in a row.
			if (!hasFocus) {
				if (!paused.get()) onPause()
			} else {
				if (paused.get()) onResume()
			}
			// Reapplied on every focus change because the system may show the bars again.
			hideSystemUi()
		} catch (_: Throwable) {
		}
	}

	fun hideSystemUi() {
		try {
			// Android 11 and later use WindowInsetsController, where a swipe shows the bars only
			// briefly. Older versions use the deprecated immersive-sticky flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				window.setDecorFitsSystemWindows(false)
				window.insetsController?.let { ctl ->
					ctl.hide(WindowInsets.Type.systemBars())
					ctl.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
				}
			} else {
				@Suppress("DEPRECATION")
				window.decorView.systemUiVisibility =
					(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
			}
		} catch (_: Throwable) { /* ignore */
		}
	}
}
