package sg.bigo.ads.web;

import android.webkit.WebViewClient;

/** The SDK's web view client that its ad pages' clients build on. */
public class BaseWebViewClient extends WebViewClient {
}
