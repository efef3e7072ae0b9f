/*
 * Adds and removes a small round label showing an SSP name on an ad container. Both extensions do
 * their view work inside SdkExecutors.runOnMainThread and send any Throwable to ErrorLogger rather
 * than rethrowing it. Removal takes out only the first TextView child it finds, so it assumes the
 * label is the container's first TextView.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

internal fun ViewGroup.addAdAttribution(context: Context, sspName: String) {
	SdkExecutors.runOnMainThread {
		try {
			val adFormatAttr = TextView(context).apply {
				text = sspName
				textSize = 5f
				setTextColor(Color.WHITE)
				elevation = 1.5f
				gravity = Gravity.CENTER
				background = GradientDrawable().apply {
					shape = GradientDrawable.OVAL
					// An alpha of 51 out of 255 gives a black fill at about 20% opacity.
					setColor(Color.argb(51, 0, 0, 0))
				}
			}
			val sizeDp = 7f
			// At a display density of 3.0, 7 dp becomes 21 px, and toInt drops any fraction.
			val sizePx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				sizeDp,
				context.resources.displayMetrics
			).toInt()
			val layoutParams = FrameLayout.LayoutParams(
				sizePx,
				sizePx,
				Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
			)
			this.addView(adFormatAttr, layoutParams)
		} catch (e: Throwable) {
			ErrorLogger.logError(e.stackTraceToString(), "ADD_AD_ATTR_EXCEPTION")
		}
	}
}

internal fun ViewGroup.removeAdAttribution() {
	SdkExecutors.runOnMainThread {
		try {
			for (child in 0 until this.childCount) {
				val view = getChildAt(child)
				if (view is TextView) {
					this.removeView(view)
					break
				}
			}
		} catch (e: Throwable) {
			ErrorLogger.logError(e.stackTraceToString(), "REMOVE_AD_ATTR_EXCEPTION")
		}
	}
}
