package tech.jalvalor.cracklertbsdk.core.domain.banner.webview;

/**
 * What a banner's web view reports to the ad it shows: an error, internal when the banner cannot show.
 */
public interface WebViewAd {
    void reportError(String errMsg, boolean isInternal);
}
