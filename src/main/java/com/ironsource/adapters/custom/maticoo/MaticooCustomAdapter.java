package com.ironsource.adapters.custom.maticoo;

import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.logging.log.AdLog;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * Network adapter that starts the maticoo SDK with the app key from the network settings, or from the manifest's
 * "maticoo_app_key" meta-data.
 */
public class MaticooCustomAdapter extends BaseAdapter {

    @Override
    public void init(AdData adData, Context context, NetworkInitializationListener networkInitializationListener) {
        // This class does no missing-key check, so an absent key is left for the SDK to reject.
        String appKey = AdUtils.getAppKey(context, adData);
        AdLog.getSingleton().LogD("[IronSource] init, appKey = " + appKey);
        // The result is reported only through this callback, never synchronously.
        VallaNiaAds.init(context, appKey, new VallaNiaAds.InitCallback() {
            @Override
            public void onSuccess() {
                networkInitializationListener.onInitSuccess();
            }

            @Override
            public void onError(ComponentError error) {
                // The SDK's error code and message are passed on unchanged.
                networkInitializationListener.onInitFailed(error.getErrorCode(), error.getMessage());
            }
        });
    }

    /**
     * Reports the same value as getNetworkSDKVersion.
     */
    @Override
    public String getAdapterVersion() {
        return VallaNiaAds.getSDKVersion();
    }

    @Override
    public String getNetworkSDKVersion() {
        return VallaNiaAds.getSDKVersion();
    }
}
