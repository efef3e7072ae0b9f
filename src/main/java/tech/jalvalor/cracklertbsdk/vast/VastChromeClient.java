/*
 * A Chrome client whose console hook defers to the platform default, calling it again if the first
 * call throws.
 */
package tech.jalvalor.cracklertbsdk.vast;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class VastChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        try {
            return super.onConsoleMessage(message);
        } catch (Throwable e) {
            // AntiCrash
        }
        return super.onConsoleMessage(message);
    }
}
