package tech.jalvalor.cracklertbsdk.core.domain.banner.webview;

/**
 * Marker interface that declares no methods.
 */
public interface WebViewAd {
}
