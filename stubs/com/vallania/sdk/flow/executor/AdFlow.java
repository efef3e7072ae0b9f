// Stand-in for the Maticoo ad SDK (an ad service that can't be had): a placement's full-screen ad (interstitial or
// rewarded video) and the flow that shows it. A load fetches the ad (AdServer); a show opens AdActivity, which is the
// impression, and runs the component of the ad's scene there with a FlowContext holding the activity ("activity"),
// the ad ("show_ad"), the activity's "broadcast_id", "reward_available", the "view_control" and the "placement_id".
// The component's "adClick" on the context's bus is the click; its "onEndCardShow" ends a rewarded video, which
// then rewards; a click event it sends is answered with the ad's click_url; a failed result is a failed show; its
// finish closes the activity, which is the close (none after a failed show). An ad shows once.
package com.vallania.sdk.flow.executor;

import android.content.Intent;
import com.vallania.sdk.ads.rewardads.MaticooRewardInfo;
import com.vallania.sdk.base.common.MaticooIds;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.AdServer;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.api.ViewControlApiProvider;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseViewComponent;
import com.vallania.sdk.flow.components.SceneComponent;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.EventCallback;
import com.vallania.sdk.flow.model.FlowEvent;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class AdFlow implements FlowCallback, EventCallback {
    /**
     * What the SDK tells an ad's listener: "loaded", "load_failed" and "show_failed" (with the ComponentError),
     * "shown", "started", "clicked", "completed", "rewarded" (with the MaticooRewardInfo) and "closed".
     */
    public interface Listener {
        void on(String event, MaticooIds ids, Object detail);
    }

    /** The flow components, each playing the scene its @SceneComponent names. */
    private static final String[] COMPONENTS = {"com.vallania.sdk.flow.components.EndCardComponent"};
    private static final Map<String, AdFlow> FLOWS = new HashMap<>();

    private final MaticooIds ids;
    private final boolean rewarded;
    public Listener listener;
    private AdResponse loaded, shown;
    private AdActivity activity;

    private AdFlow(String placementId, boolean rewarded) {
        ids = new MaticooIds(placementId);
        this.rewarded = rewarded;
    }

    public static AdFlow of(String placementId, boolean rewarded) {
        return FLOWS.computeIfAbsent((rewarded ? "rewarded " : "interstitial ") + placementId, key -> new AdFlow(placementId, rewarded));
    }

    public static void destroy(String placementId, boolean rewarded) {
        FLOWS.remove((rewarded ? "rewarded " : "interstitial ") + placementId);
    }

    public void load(Map<String, Object> extras) {
        if (VallaNiaAds.context == null || ids.getUnitId() == null || ids.getUnitId().isEmpty()) {
            tell("load_failed", new ComponentError(20103, VallaNiaAds.context == null ? "SDK not initialized" : "placement id is empty"));
            return;
        }
        AdServer.request(ids.getUnitId(), extras, new AdServer.Answer() {
            @Override
            public void onAd(AdResponse ad) {
                loaded = ad;
                tell("loaded", null);
            }

            @Override
            public void onError(ComponentError error) {
                tell("load_failed", error);
            }
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void show() {
        if (loaded == null) {
            tell("show_failed", new ComponentError(30101, "No ad ready"));
            return;
        }
        shown = loaded;
        loaded = null;
        VallaNiaAds.context.startActivity(new Intent(VallaNiaAds.context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("placement_id", ids.getUnitId()).putExtra("rewarded", rewarded));
    }

    /** Runs the ad's scene in the activity that shows it. */
    public void play(AdActivity activity) {
        this.activity = activity;
        if (shown == null) {
            activity.finish();
            return;
        }
        FlowContext context = new FlowContext(this);
        context.put("activity", activity);
        context.put("show_ad", shown);
        context.put("broadcast_id", activity.broadcastId);
        context.put("reward_available", rewarded);
        context.put("view_control", new ViewControlApiProvider());
        context.put("placement_id", ids.getUnitId());
        tell("shown", null);
        TrackingApiProvider.invoke("trackImpression", context);
        if (rewarded) tell("started", null);
        String scene = shown.getJsonBody().optString("scene", "endcard1_display");
        for (String name : COMPONENTS) {
            try {
                Class<?> type = Class.forName(name);
                if (!type.getAnnotation(SceneComponent.class).value().equals(scene)) continue;
                BaseViewComponent component = (BaseViewComponent) type.getConstructor().newInstance();
                component.start(context, this, new JSONObject().put("scene", scene));
                return;
            } catch (ReflectiveOperationException | org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        shown = null;
        tell("show_failed", new ComponentError(30102, "No component for the scene " + scene));
        activity.finish();
    }

    /** The activity is gone: the ad closes, unless its show failed. */
    public void closed() {
        activity = null;
        if (shown != null) tell("closed", null);
        shown = null;
    }

    /** The events on the showing's bus. */
    @Override
    public void onResult(String name, Object data) {
        if (name.equals("adClick")) {
            tell("clicked", null);
        } else if (name.equals("onEndCardShow") && rewarded) {
            tell("completed", null);
            JSONObject reward = shown.getJsonBody().optJSONObject("reward");
            tell("rewarded", new MaticooRewardInfo(reward == null ? "" : reward.optString("name"), reward == null ? 0 : reward.optInt("amount")));
        }
    }

    @Override
    public void onEvent(FlowEvent event) {
        if (event.name.equals("component_result") && !Boolean.TRUE.equals(event.params.get("success"))) {
            shown = null;
            tell("show_failed", event.params.get("error"));
            activity.finish();
        } else if (event.name.endsWith("_click") && event.callback != null) {
            event.callback.onResult(event.name, new ApiResult(shown.getJsonBody().optString("click_url")));
        }
    }

    @Override
    public void onFinish() {
        if (activity != null) activity.finish();
    }

    private void tell(String event, Object detail) {
        if (listener != null) listener.on(event, ids, detail);
    }
}
