/*
 * Collects version strings of other mediation adapters found on the classpath by reflection and
 * records them, with fixed values, in the core SDK's AppInfo singleton under keys such as "1_ra".
 * It also parses per-placement server parameters. setMediationData runs each setter in turn, and
 * every setter wraps its own work in a try, so a failure in one still lets the rest run. Each
 * getter tries several reflective routes and returns the first non-empty String, or null, in which
 * case its setter stores "5.0.0" instead. getServerParams turns the "parameters" configuration
 * entry into a ServerParams holder with string defaults.
 */
package com.ironsource.adapters.custom.crackletech;

import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.unity3d.mediation.LevelPlay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

import org.json.JSONObject;

import tech.jalvalor.core_sdk.core.AppInfo;
import tech.jalvalor.core_sdk.core.RequestAgent;
import tech.jalvalor.core_sdk.core.RequestAgentType;

public class CrackleMediationUtil {
  /**
   * Eagerly created shared instance; the class holds no fields, so all of its effect lands in
   * AppInfo.
   */
  public static final CrackleMediationUtil INSTANCE = new CrackleMediationUtil();

  public static CrackleMediationUtil getInstance() {
    return INSTANCE;
  }

  /**
   * Called by the adapter's init and by each banner and interstitial load, so the same keys are
   * written again on every load.
   */
  public void setMediationData() {
    setAppLovinVersion();
    setUnityMediationData();
    setUnityAdsVersion();
    setPlaceholderData();
    setFyberVersion();
    setVungleVersion();
  }

  /**
   * Stores the reflected version under "1_ra", or "5.0.0" when getAppLovinVersion finds none;
   * getAppLovinVersion catches everything itself, so the catch here guards only the AppInfo calls.
   */
  public final void setAppLovinVersion() {
    try {
      String applovinSDKVersion = getAppLovinVersion();
      if (applovinSDKVersion != null) {
        AppInfo.INSTANCE.setMediationData("1_ra", new RequestAgent(RequestAgentType.IS, applovinSDKVersion));
      } else {
        AppInfo.INSTANCE.setMediationData("1_ra", new RequestAgent(RequestAgentType.IS, "5.0.0"));
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Writes the same fixed value under six keys, with no lookup; a throw on any key skips the keys
   * after it.
   */
  public final void setUnityMediationData() {
    try {
      AppInfo.INSTANCE.setMediationData("3_ra", new RequestAgent(RequestAgentType.IS, "unity"));
      AppInfo.INSTANCE.setMediationData("14_ra", new RequestAgent(RequestAgentType.IS, "unity"));
      AppInfo.INSTANCE.setMediationData("16_ra", new RequestAgent(RequestAgentType.IS, "unity"));
      AppInfo.INSTANCE.setMediationData("17_ra", new RequestAgent(RequestAgentType.IS, "unity"));
      AppInfo.INSTANCE.setMediationData("18_ra", new RequestAgent(RequestAgentType.IS, "unity"));
      AppInfo.INSTANCE.setMediationData("19_ra", new RequestAgent(RequestAgentType.IS, "unity"));
    } catch (Exception ignored) {
    }
  }

  /**
   * Builds a "~~~"-separated value from LevelPlay.getSdkVersion() and the reflected adapter
   * version: SDK "8.0.0" and version "4.3.40" give "ironsource~~~8.0.0~~~4.3.40", and with no
   * version found the tail is "5.0.0". It catches Throwable, so errors as well as exceptions stay
   * inside.
   */
  public final void setUnityAdsVersion() {
    try {
      String unityAdsSDKVersion = getUnityAdsVersion();
      if (unityAdsSDKVersion != null) {
        AppInfo.INSTANCE.setMediationData(
            "4_ra",
            new RequestAgent(
                RequestAgentType.AdMob,
                "ironsource~~~" + LevelPlay.getSdkVersion() + "~~~" + unityAdsSDKVersion));
      } else {
        AppInfo.INSTANCE.setMediationData(
            "4_ra",
            new RequestAgent(
                RequestAgentType.AdMob, "ironsource~~~" + LevelPlay.getSdkVersion() + "~~~5.0.0"));
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Stores one fixed string literal under both "5_ra" and "12_ra", passed on as is.
   */
  public final void setPlaceholderData() {
    try {
      AppInfo.INSTANCE.setMediationData("5_ra", new RequestAgent(RequestAgentType.IS, "Y+H6DFttYrPQYcIb+F2F+F5/Hv=="));
      AppInfo.INSTANCE.setMediationData("12_ra", new RequestAgent(RequestAgentType.IS, "Y+H6DFttYrPQYcIb+F2F+F5/Hv=="));
    } catch (Throwable ignored) {
    }
  }

  /**
   * Prefixes the reflected version with "IronSource~~~", falling back to "IronSource~~~5.0.0".
   */
  public final void setFyberVersion() {
    try {
      String fyberSDKVersion = getFyberVersion();
      if (fyberSDKVersion != null) {
        AppInfo.INSTANCE.setMediationData("6_ra", new RequestAgent(RequestAgentType.IS, "IronSource~~~" + fyberSDKVersion));
      } else {
        AppInfo.INSTANCE.setMediationData("6_ra", new RequestAgent(RequestAgentType.IS, "IronSource~~~5.0.0"));
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Stores the reflected version under "11_ra", or "5.0.0" when none is found.
   */
  public final void setVungleVersion() {
    try {
      String vungleSDKVersion = getVungleVersion();
      if (vungleSDKVersion != null) {
        AppInfo.INSTANCE.setMediationData("11_ra", new RequestAgent(RequestAgentType.IS, vungleSDKVersion));
      } else {
        AppInfo.INSTANCE.setMediationData("11_ra", new RequestAgent(RequestAgentType.IS, "5.0.0"));
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Returns null at once if the class cannot be loaded, since Class.forName throws into the outer
   * catch. Otherwise three routes run in order, and the first that yields a non-empty String wins:
   * a static VERSION field, a static startAdapter("provider") factory followed by getVersion(),
   * and a String constructor followed by getVersion().
   */
  public final String getAppLovinVersion() {
    try {
      Class<?> clazz = Class.forName("com.ironsource.adapters.applovin.AppLovinAdapter");

      // Try accessing VERSION as a static field
      try {
        Field versionField = clazz.getDeclaredField("VERSION");
        versionField.setAccessible(true);
        // get(null) works only for a static field; an instance field throws and control drops to
        // the next route.
        Object version = versionField.get(null);
        if (version instanceof String && !((String) version).isEmpty()) {
          return (String) version;
        }
      } catch (Throwable ignored1) {
      }

      // Try obtaining an instance through startAdapter() and calling getVersion() on it
      try {
        Method startAdapter = clazz.getMethod("startAdapter", String.class);
        // Invoking with a null receiver requires startAdapter to be static; otherwise it throws
        // and the next route is tried.
        Object adapterInstance = startAdapter.invoke(null, "provider");
        Method getVersion = clazz.getMethod("getVersion");
        Object version = getVersion.invoke(adapterInstance);
        if (version instanceof String && !((String) version).isEmpty()) {
          return (String) version;
        }
      } catch (Throwable ignored2) {
      }

      // Try accessing getVersion() as an instance method
      try {
        // Finds a constructor of any access level, but newInstance succeeds only where this class
        // may access it; otherwise the route fails silently.
        Constructor<?> constructor = clazz.getDeclaredConstructor(String.class);
        Object instance = constructor.newInstance("provider");
        Method getVersion = clazz.getMethod("getVersion");
        Object version = getVersion.invoke(instance);
        if (version instanceof String && !((String) version).isEmpty()) {
          return (String) version;
        }
      } catch (Throwable ignored2) {
      }

    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Same static-field and startAdapter routes as getAppLovinVersion, without a constructor route;
   * null when neither gives a non-empty String.
   */
  public final String getFyberVersion() {
    try {
      Class<?> clazz = Class.forName("com.ironsource.adapters.fyber.FyberAdapter");

      // Try accessing VERSION as a static field
      try {
        Field versionField = clazz.getDeclaredField("VERSION");
        versionField.setAccessible(true);
        Object version = versionField.get(null);
        if (version instanceof String && !((String) version).isEmpty()) {
          return (String) version;
        }
      } catch (Throwable ignored1) {
      }

      // Try obtaining an instance through startAdapter() and calling getVersion() on it
      try {
        Method startAdapter = clazz.getMethod("startAdapter", String.class);
        Object adapterInstance = startAdapter.invoke(null, "provider");
        Method getVersion = clazz.getMethod("getVersion");
        Object version = getVersion.invoke(adapterInstance);
        if (version instanceof String && !((String) version).isEmpty()) {
          return (String) version;
        }
      } catch (Throwable ignored2) {
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Tries the static VERSION field, then a public String constructor called with "provider"
   * followed by getVersion(); null if neither gives a non-empty String.
   */
  public final String getUnityAdsVersion() {
    try {
      Class<?> clazz = Class.forName("com.ironsource.adapters.unityads.UnityAdsAdapter");

      // Try accessing VERSION as a static field
      try {
        Field versionField = clazz.getDeclaredField("VERSION");
        versionField.setAccessible(true);
        Object version = versionField.get(null);
        if (version instanceof String && !((String) version).isEmpty()) {
          return (String) version;
        }
      } catch (Throwable ignored1) {
      }

      // Try accessing getVersion() as an instance method
      try {
        Constructor<?> constructor = clazz.getConstructor(String.class);
        Object instance = constructor.newInstance("provider");
        Method getVersion = instance.getClass().getMethod("getVersion");
        Object version = getVersion.invoke(instance);
        if (version instanceof String && !((String) version).isEmpty()) {
          return (String) version;
        }
      } catch (Throwable ignored2) {
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Uses all three routes of getAppLovinVersion, except that the constructor route uses
   * getConstructor, so only a public String constructor qualifies.
   */
  public final String getVungleVersion() {
    try {
      Class<?> clazz = Class.forName("com.ironsource.adapters.vungle.VungleAdapter");

      // Try accessing VERSION as a static field
      try {
        Field versionField = clazz.getDeclaredField("VERSION");
        versionField.setAccessible(true);
        Object version = versionField.get(null);
        if (version instanceof String && !((String) version).isEmpty()) {
          return (String) version;
        }
      } catch (Throwable ignored1) {
      }

      // Try obtaining an instance through startAdapter() and calling getVersion() on it
      try {
        Method startAdapter = clazz.getMethod("startAdapter", String.class);
        Object adapterInstance = startAdapter.invoke(null, "provider");
        Method getVersion = clazz.getMethod("getVersion");
        Object version = getVersion.invoke(adapterInstance);
        if (version instanceof String && !((String) version).isEmpty()) {
          return (String) version;
        }
      } catch (Throwable ignored2) {
      }

      // Try accessing getVersion() as an instance method
      try {
        Constructor<?> constructor = clazz.getConstructor(String.class);
        Object instance = constructor.newInstance("provider");
        Method getVersion = clazz.getMethod("getVersion");
        Object version = getVersion.invoke(instance);
        if (version instanceof String && !((String) version).isEmpty()) {
          return (String) version;
        }
      } catch (Throwable ignored2) {
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Reads the "parameters" configuration entry as JSON. A missing entry is empty and gives the
   * defaults without an error report; text that is not JSON is reported and gives the defaults.
   */
  public static ServerParams getServerParams(AdData adData) {
    // Objects.toString maps a missing or null entry to "", which skips parsing; any other value is
    // turned into text with its toString.
    String params = Objects.toString(adData.getConfiguration().get("parameters"), "");
    if (!params.isEmpty()) {
      try {
        JSONObject jsonObject = new JSONObject(params);
        // optString falls back per key, so {"test":"true"} alone gives adaptive "" and test
        // "true"; a non-string JSON value such as true comes back as its text, "true".
        return new ServerParams(jsonObject.optString("adaptive", ""), jsonObject.optString("test", "false"));
      } catch (Throwable e) {
        // Only the report happens here; control falls through to the default ServerParams below.
        AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
      }
    }
    return new ServerParams();
  }

  /**
   * Immutable pair of strings; test mode stays as text, and callers pass it through
   * Boolean.parseBoolean, which accepts "true" in any letter case.
   */
  public static class ServerParams {
    public final String adaptiveBannerType;
    public final String testAdEnabled;

    public ServerParams(String adaptiveBannerType, String testAdEnabled) {
      this.adaptiveBannerType = adaptiveBannerType;
      this.testAdEnabled = testAdEnabled;
    }

    public String getAdaptiveBannerType() {
      return adaptiveBannerType;
    }

    public String isTestAdEnabled() {
      return testAdEnabled;
    }

    /**
     * Defaults match the optString fallbacks above: no adaptive type and test ads off.
     */
    public ServerParams() {
      this.adaptiveBannerType = "";
      this.testAdEnabled = "false";
    }
  }

}
