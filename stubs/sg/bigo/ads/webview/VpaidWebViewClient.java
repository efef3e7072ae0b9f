// Stand-in for the Bigo Ads SDK (an ad service that can't be had): its VPAID ad's web view client, made as the SDK
// makes one, with the creative file that it stored.
package sg.bigo.ads.webview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Takes the VPAID page's calls to native code (the vpaid:// navigations of vpaid.js), hands each to the SDK's
 * receiver, and tells the page's VPAIDWrapper, kept as window.vpaidWrapper, that the call is done, so that it sends
 * the next one it queued.
 */
public class VpaidWebViewClient extends VpaidRequestInterceptor {
  private final ValueCallback<String> nativeCalls;

  public VpaidWebViewClient(String creativeFilePath, ValueCallback<String> nativeCalls) {
    super(creativeFilePath);
    this.nativeCalls = nativeCalls;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (!url.startsWith("vpaid://")) return false;
    nativeCalls.onReceiveValue(url);
    view.evaluateJavascript("vpaidWrapper.nativeCallComplete()", null);
    return true;
  }
}
