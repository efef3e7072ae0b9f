/*
 * Shared helpers for the Maticoo adapter that map SDK error codes to ironSource error types,
 * resolve the app key, copy the mute setting into an extras map and build the JSON strings sent
 * with adapter event reports.
 */
package com.ironsource.adapters.custom.maticoo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

import org.json.JSONObject;

public class AdUtils {

    public static AdapterErrorType getErrorType(ComponentError error) {
        // Only code 20105 maps to no fill; every other code maps to an internal error.
        if (error.getErrorCode() == 20105) {
            return AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL;
        }
        return AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL;
    }

    // app key from the ad data, otherwise from the manifest meta-data
    public static String getAppKey(Context context, AdData adData) {
        String appKey = adData.getString(Constant.APP_KEY);
        // An empty app key falls back to the manifest the same way a null one does.
        if (!TextUtils.isEmpty(appKey)) {
            return appKey;
        }

        return retrieveAppKeyFromMetadata(context);
    }

    /**
     * Writes a Boolean into the map only for "true" or "false", trimmed and in any case, so " TRUE
     * " stores true, while null or any other text leaves the map untouched.
     */
    public static void putMutedConfig(AdData adData, Map<String, Object> adExtraMap) {
        String isMutedValue = adData.getString(Constant.KEY_IS_MUTED);
        if (isMutedValue != null) {
            isMutedValue = isMutedValue.trim();
        }
        if ("true".equalsIgnoreCase(isMutedValue)) {
            adExtraMap.put(Constant.KEY_IS_MUTED, true);
        } else if ("false".equalsIgnoreCase(isMutedValue)) {
            adExtraMap.put(Constant.KEY_IS_MUTED, false);
        }
    }

    /**
     * Returns null when the package is not found, when there is no meta-data bundle, or when the
     * key is absent.
     */
    private static String retrieveAppKeyFromMetadata(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // app key set in the manifest
            if (bundle != null) {
                return bundle.getString("maticoo_app_key");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    public static String getAdTypeDes(int type, String ironSourceId) {
        return getAdTypeDes(type, ironSourceId, null);
    }

    /**
     * For type 1, id "p1" and no message, the result is
     * {"placementId":"p1","adType":1,"source":"ironsource"}; msg is added only when non-empty, a
     * null id is left out, and any JSON exception gives an empty string.
     */
    public static String getAdTypeDes(int type, String ironSourceId, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("placementId", ironSourceId);
            json.put("adType", type);
            json.put("source", Constant.ADAPTER_PLAT);
            if (!TextUtils.isEmpty(msg)) {
                json.put("msg", msg);
            }
            return json.toString();
        } catch (Exception e) {
            return "";
        }

    }

}
