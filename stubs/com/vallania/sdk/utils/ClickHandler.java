// Stand-in for the Maticoo ad SDK (an ad service that can't be had): a click on the shown ad pings its click
// trackers and opens its click_url.
package com.vallania.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.context.FlowContext;

public class ClickHandler {
    public static void handleClick(FlowContext context) {
        TrackingApiProvider.invoke("trackClick", context);
        String link = ((AdResponse) context.get("show_ad")).getJsonBody().optString("click_url");
        if (link.isEmpty()) return;
        ((Context) context.get("activity")).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
