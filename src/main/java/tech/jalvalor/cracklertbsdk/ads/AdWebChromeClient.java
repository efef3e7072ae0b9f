/*
 * A Chrome client for ad web views whose console-message hook simply defers to the platform
 * default.
 */
package tech.jalvalor.cracklertbsdk.ads;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class AdWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        return super.onConsoleMessage(message);
    }
}
