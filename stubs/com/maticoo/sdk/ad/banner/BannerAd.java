// Stand-in for the Maticoo ad SDK (an ad service that can't be had): a banner loaded from the servers (see AdServer)
// with the local extras as its request's query. Its view, of the ad's size, shows the ad's title; its first showing
// in a window is the impression, a tap the click (which opens the ad's link: the app is left), and with the option
// set, its ✕ removes it (the close).
package com.maticoo.sdk.ad.banner;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.vallania.sdk.base.common.MaticooIds;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.AdServer;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.utils.ClickHandler;
import java.util.HashMap;
import java.util.Map;

public class BannerAd {
    private final Context context;
    private final BannerAdOptions options;
    private final MaticooIds ids;
    private BannerAdListener listener;
    private Map<String, Object> extras = new HashMap<>();
    private boolean destroyed;

    public BannerAd(Context context, BannerAdOptions options) {
        this.context = context;
        this.options = options;
        ids = new MaticooIds(options.placementId);
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extras) {
        this.extras = extras;
    }

    public void loadAd() {
        if (options.placementId == null || options.placementId.isEmpty()) {
            if (listener != null) listener.onBannerAdFailed(ids, new ComponentError(20103, "placement id is empty"));
            return;
        }
        AdServer.request(options.placementId, extras, new AdServer.Answer() {
            @Override
            public void onAd(AdResponse ad) {
                if (!destroyed && listener != null) listener.onBannerAdReady(ids, view(ad));
            }

            @Override
            public void onError(ComponentError error) {
                if (!destroyed && listener != null) listener.onBannerAdFailed(ids, error);
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    private View view(AdResponse ad) {
        FlowContext showing = new FlowContext((name, data) -> { });
        showing.put("activity", context);
        showing.put("show_ad", ad);
        showing.put("placement_id", options.placementId);
        float dp = context.getResources().getDisplayMetrics().density;
        FrameLayout view = new FrameLayout(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(Math.round(ad.getJsonBody().optInt("width", 320) * dp),
                Math.round(ad.getJsonBody().optInt("height", 50) * dp)));
        TextView title = new TextView(context);
        title.setText(ad.getJsonBody().optString("title"));
        title.setGravity(Gravity.CENTER);
        view.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setOnClickListener(v -> {
            if (destroyed || listener == null) return;
            listener.onBannerAdClicked(ids);
            ClickHandler.handleClick(showing);
            if (!ad.getJsonBody().optString("click_url").isEmpty()) listener.onBannerAdLeaveApp(ids);
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                TrackingApiProvider.invoke("trackImpression", showing);
                if (!destroyed && listener != null) listener.onBannerAdShow(ids);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        if (options.canCloseAd) {
            TextView close = new TextView(context);
            close.setText("\u2715");
            close.setOnClickListener(v -> {
                if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                if (listener != null) listener.onBannerAdClosed(ids);
            });
            view.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        return view;
    }
}
