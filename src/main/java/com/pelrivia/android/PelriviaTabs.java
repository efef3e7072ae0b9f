/*
 * Opens URLs in a Custom Tab supplied by an installed browser and reports tab events to native
 * code through the JNI methods at the bottom. Construction binds the Custom Tabs service straight
 * away. When the connection arrives, the client is warmed up and a session is created whose
 * callback turns tab shown, navigation finished and tab hidden events into native calls. Open
 * builds its intent from whatever session exists at that moment. The binding belongs to the
 * activity passed in and is undone when that activity is destroyed.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

/** PelriviaTabs is a wrapper around Android's Custom Tabs.
 * */
public class PelriviaTabs {

    /**
     * Launches tabs and owns the service binding; the lifecycle callback compares destroyed
     * activities against it by identity.
     */
    private final Activity currentActivity;
    private CustomTabsClient tabsClient;
    /**
     * Null until the service connects, and again after a disconnect or after the activity is
     * destroyed; Open hands it to the intent builder as it is, so a tab opened without a session
     * is not linked to tabsCallback.
     */
    private CustomTabsSession tabsSession;
    private CustomTabsCallback tabsCallback;
    private CustomTabsServiceConnection tabsServiceConnection;

    /**
     * Set once during construction and false when no Custom Tabs provider was found.
     */
    private boolean isSupported;
    /**
     * Last URL given to Open; the NAVIGATION_FINISHED event reports this value rather than a URL
     * taken from the event.
     */
    private String currentUrl;

    private final long peer;

    public PelriviaTabs(Activity activity, long peer) {
        currentActivity = activity;
        this.peer = peer;
        // Binding here means IsTabsSupported already has its answer when the constructor returns.
        BindCustomTabsService();
    }


    public void Open(String url) {
        // An invalid URL is reported through OnReceivedError instead of throwing, and currentUrl
        // keeps its previous value.
        if (!URLUtil.isValidUrl(url)) {
            OnReceivedError("PelriviaTabs. Url is not valid");
            return;
        }

        try {
            // Stored before launching so the finished-loading callback can report it.
            currentUrl = url;
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(tabsSession).build();
            customTabsIntent.launchUrl(currentActivity, Uri.parse(url));
        } catch (Exception ex) {
            // Any launch exception is passed to native code as text and not rethrown.
            OnReceivedError("Failed to open PelriviaTabs. " + ex.toString());
        }
    }

    public boolean IsTabsSupported() {
        return isSupported;
    }

    private void BindCustomTabsService() {
        // With no preferred package list, asks the support library for a browser package that
        // provides Custom Tabs; null means none does.
        String packageName = CustomTabsClient.getPackageName(currentActivity.getApplicationContext(), null);
        if (packageName == null) {
            OnReceivedError("CustomTabsService is not supported");
            isSupported = false;
            return;
        }
        isSupported = true;

        tabsCallback = new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                switch (navigationEvent) {
                    case CustomTabsCallback.TAB_SHOWN:
                        OnBrowserOpened();
                        break;
                    case CustomTabsCallback.NAVIGATION_FINISHED:
                        OnBrowserFinishedLoading(currentUrl);
                        break;
                    case CustomTabsCallback.TAB_HIDDEN:
                        OnBrowserClosed();
                        break;
                    default:
                        break;
                }
            }
        };

        tabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                tabsClient = client;
                // Warming up lets the browser prepare before the first Open.
                tabsClient.warmup(0L);
                // The session carries tabsCallback, so navigation events from tabs opened with it
                // reach the switch above.
                tabsSession = tabsClient.newSession(tabsCallback);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, Open still launches tabs, but without a session.
                tabsClient = null;
                tabsSession = null;
            }
        };

        // Cleanup is registered only when binding succeeded, so unbindService is only reached for
        // a connection that was bound.
        boolean bound = CustomTabsClient.bindCustomTabsService(currentActivity, packageName, tabsServiceConnection);
        if (bound) {
            // The binding belongs to currentActivity, so it is released when that activity is destroyed.
            currentActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
                @Override
                public void onActivityStarted(Activity activity) {}
                @Override
                public void onActivityResumed(Activity activity) {}
                @Override
                public void onActivityPaused(Activity activity) {}
                @Override
                public void onActivityStopped(Activity activity) {}
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
                @Override
                public void onActivityDestroyed(Activity activity) {
                    // The lifecycle callback is application-wide, so events for other activities
                    // are ignored.
                    if (activity != currentActivity) {
                        return;
                    }
                    // Unregistering first stops this callback from running again for this
                    // instance.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    activity.unbindService(tabsServiceConnection);
                    tabsClient = null;
                    tabsSession = null;
                }
            });
        }
    }

    //===========================================================================
    // JNI API
    //===========================================================================

    public native void OnReceivedError(String error);
    public native void OnBrowserOpened();
    public native void OnBrowserFinishedLoading(String url);
    public native void OnBrowserClosed();

}
