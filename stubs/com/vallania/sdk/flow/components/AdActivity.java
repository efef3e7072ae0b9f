// Stand-in for the Maticoo ad SDK (an ad service that can't be had): the activity a full-screen ad shows in. Its
// flow (AdFlow) runs the ad's scene component in its container; the back key goes to that component, and the
// components that listen hear of its lifecycle through AdActivityLifecycleReceiver.
package com.vallania.sdk.flow.components;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import com.vallania.sdk.flow.executor.AdFlow;

public class AdActivity extends Activity {
    private static long showings;

    public final long broadcastId = ++showings;
    public BaseViewComponent currentComponent;
    public FrameLayout container;
    public boolean endCardShown;
    private AdFlow flow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        flow = AdFlow.of(getIntent().getStringExtra("placement_id"), getIntent().getBooleanExtra("rewarded", false));
        flow.play(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flow.closed();
    }

    @Override
    public void onBackPressed() {
        if (currentComponent != null) currentComponent.onBackPressed();
    }
}
