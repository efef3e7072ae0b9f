// Stand-in for the Maticoo ad SDK (an ad service that can't be had): passes a component the lifecycle of the
// AdActivity whose broadcast id it was made with, as the application sees the activity's steps.
package com.vallania.sdk.flow.components;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class AdActivityLifecycleReceiver implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onResume();

        void onPause();

        void onStop();

        void onDestroy();
    }

    private final long broadcastId;
    private final Listener listener;
    private Application application;

    public AdActivityLifecycleReceiver(long broadcastId, Listener listener) {
        this.broadcastId = broadcastId;
        this.listener = listener;
    }

    public void register(AdActivityLifecycleReceiver receiver, Context context) {
        application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(receiver);
    }

    public void unregister(AdActivityLifecycleReceiver receiver) {
        application.unregisterActivityLifecycleCallbacks(receiver);
    }

    private boolean mine(Activity activity) {
        return activity instanceof AdActivity && ((AdActivity) activity).broadcastId == broadcastId;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mine(activity)) listener.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mine(activity)) listener.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mine(activity)) listener.onStop();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mine(activity)) listener.onDestroy();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
