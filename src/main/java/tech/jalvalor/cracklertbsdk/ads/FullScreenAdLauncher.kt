/*
 * Wraps an ad's response markup in a full-screen HTML page and starts the ShowFullScreenStatic
 * activity to display it. The constructor builds the page once. showFullScreen passes the page,
 * the config JSON, the icon flag and the current screen orientation to the activity as intent
 * extras. Before starting the activity, it installs a FullScreenAdListener for this launcher as
 * the activity's static listener. The three state flags start false and are not changed inside
 * this class.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.listeners.AdEventListener
import tech.jalvalor.cracklertbsdk.vast.VastConstants

class FullScreenAdLauncher(
    context: Context,
    responseMarkup: String,
    configParams: String,
    iconDisplay: Boolean
) {

    private var adMarkup: String = ""
    private var configParams: String = VastConstants.controlsConfigJson
    val iconDisplay: Boolean = iconDisplay

    /**
     * Held here for other code to use; this class never calls it.
     */
    var listener: AdEventListener? = null

    internal val loadedFlag = AtomicBoolean(false)
    internal val shownFlag = AtomicBoolean(false)
    internal val dismissedFlag = AtomicBoolean(false)

    init {
        // If building the page throws, adMarkup stays empty and an empty page is sent to the
        // activity.
        runCatching {
            this.configParams = configParams

            // The response markup is inserted as-is inside the endCardImg div. The page also loads
            // OM SDK, MRAID and a static full-screen script from the app's assets, and has an
            // empty skipAdButton span fixed to the top-right corner.
            adMarkup = """
            <!DOCTYPE html><html lang="en"><head><script src ="file:///android_asset/omsdk-v1_5_2.js"></script><script src="file:///android_asset/mraid.js"></script><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no, viewport-fit=cover"><title>VAST Ad</title><style>html,body{margin:0;padding:0;width:100vw;height:100vh;background-color:black;}#actContainer{background-color:black;color:transparent;object-fit:cover;overflow:hidden;}#skipAdButton{position:fixed;z-index:2000;top:0;right:0;padding-right:2px;cursor:pointer;color:#ff9933;font-size:12px;border-radius:10%;text-align:center;padding-right:2px;padding-top:2px;}</style></head><body><div id="actContainer" ><span id="skipAdButton" class="control"></span><div id="endCardImg" > ${responseMarkup} </div></div></body><script src="file:///android_asset/script_static_fs.js"></script></html>
        """.trimIndent()
        }
    }

    /**
     * The work is posted to the main thread, and any exception while building the intent or
     * starting the activity is swallowed. The static listener is set before startActivity, so it
     * is already in place when the activity comes up. Each call replaces the static listener that
     * a previous launcher set.
     */
    fun showFullScreen(activity: Activity) {
        ThreadManager.runOnMainThread {
            activity.runCatching {
                val intent = Intent(this, ShowFullScreenStatic::class.java).apply {
                    putExtra("ad_markup", adMarkup)
                    // The orientation is read at launch time from the activity's base context, not
                    // when the ad was created.
                    putExtra("ORIENTATION", baseContext.resources.configuration.orientation)
                    putExtra("config_params", configParams)
                    putExtra("icon_display", iconDisplay)
                }
                ShowFullScreenStatic.listener = FullScreenAdListener(this@FullScreenAdLauncher)
                startActivity(intent)
            }
        }
    }
}
