/*
 * Receives the events FsNativeBridge reports, which guards them so that only the listener of the
 * most recent load hears them.
 */
package com.welvolia.fsnative;

/**
 * Callbacks from FsNativeBridge about the native ad's lifecycle.
 */
public interface FsNativeListener {
    void onLoaded(String adSource);
    void onLoadFailed(int errorCode, String message);
    void onShown();
    void onShowFailed(int errorCode, String message);
    void onImpression();
    void onClicked();
    void onCloseClicked();
    void onPaid(long valueMicros, String currencyCode, int precisionType);
}
