/*
 * A Chrome client for web views whose console-message hook simply defers to the platform default.
 */
package tech.jalvalor.cracklertbsdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class CrackleWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        return super.onConsoleMessage(message);
    }
}
