/*
 * Network entry point the mediation SDK starts first. init records state in the core SDK's
 * AppInfo, then starts CrackleSdk and reports success only from its completion callback; the other
 * overrides pass consent through and return fixed version strings.
 */
package com.ironsource.adapters.custom.crackletech;

import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

import tech.jalvalor.core_sdk.CrackleSdk;
import tech.jalvalor.core_sdk.CrackleSettings;
import tech.jalvalor.core_sdk.core.AppInfo;

public class CrackleTechCustomAdapter extends BaseAdapter {

  @Override
  public void init(AdData adData, Context context, NetworkInitializationListener listener) {
    try {
      // Sets the cached value and mediation entries before initialize, so they are in place when
      // the SDK starts; any throw is reported through AppInfo, and the listener gets no call.
      AppInfo.INSTANCE.setCachedValue("2");
      CrackleMediationUtil.getInstance().setMediationData();

      CrackleSdk.INSTANCE.initialize(context, () -> {
        if (listener != null) {
          listener.onInitSuccess();
        }
      });
    } catch (Throwable e) {
      AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
    }
  }

  @Override
  public void setConsent(boolean consent) {
    CrackleSettings.INSTANCE.setGdprConsent(consent);
  }

  @Override
  public String getAdapterVersion() {
    return BuildConfig.ADAPTER_VERSION;
  }

  @Override
  public String getNetworkSDKVersion() {
    return "1.2.6";
  }

}
