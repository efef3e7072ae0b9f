package inmobi.plugin;

import android.app.Activity;
import android.util.Log;

import com.inmobi.ads.AdMetaInfo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class InMobiPluginUtils {

    /**
     * Reads the static currentActivity field of the Unity player by reflection, so the argument
     * passed to get is ignored. Returns null if the class or field can't be reached; the exception
     * is only printed.
     */
    public static Activity getCurrentActivity() {
        Activity currentActivity = null;
        try {
            Class playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivityField = playerClass.getField("currentActivity");
            currentActivity = (Activity) currentActivityField.get(playerClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentActivity;
    }

    /**
     * Always returns JSON object text: a null map or a conversion failure both give "{}".
     */
    public static String mapToJson(Map listener) {
        Log.d("InMobiPluginUtils", " mapToJSONObject method called");

        if (listener == null)
            return "{}";
        try {
            JSONObject jsonObject = new JSONObject(listener);
            return jsonObject.toString();
        } catch (Exception ex) {
            Log.i("InMobiPluginUtils", "Error creating JSON" + ex.getMessage());
        }
        return "{}";
    }

    /**
     * Never returns null; a null info gives an empty map, which serializes to "{}".
     */
    public static Map metaInfoToMap(AdMetaInfo info) {
        Map listener = new HashMap<>();
        if (info != null) {
            listener.put("bidInfo", info.getBidInfo());
            listener.put("bid", info.getBid());
            listener.put("bidKeyword", info.getBidKeyword());
            listener.put("creativeId", info.getCreativeID());
        }
        return listener;
    }

    /**
     * Behaves the same as mapToJson, including "{}" for null or failing input.
     */
    public static String mapToJsonString(Map listener) {
        Log.d("InMobiPluginUtils", " mapToJSONObject method called");

        if (listener == null)
            return "{}";
        try {
            JSONObject jsonObject = new JSONObject(listener);
            return jsonObject.toString();
        } catch (Exception ex) {
            Log.i("InMobiPluginUtils", "Error creating JSON" + ex.getMessage());
        }

        return "{}";
    }

}
