/*
 * Parses a configuration JSON object into public fields. Top-level keys other than cross_items are
 * optional and keep the defaults below when absent, while cross_items is read into CrossElement
 * entries, each with a list of CrossElementVariant built the same way. Any JSONException stops
 * parsing at that point and is only logged, so fields read before the failure keep their new
 * values and later ones keep their defaults. isInitial tells callers whether parsing finished with
 * at least one item.
 */
package com.welvolia.inhouseads;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InHouseCrossData
{
    public static final String TAG = "AmaCP";

    /**
     * True only when the JSON constructor reached its end with a non-empty cross_items; always
     * false after the no-argument constructor.
     */
    public boolean isInitial = false;
    public String region = "";
    public String type = "Loop";
    public float screen_ratio = 1.0f;
    public float video_screen_ratio = 0.5f;
    public ArrayList<CrossElement> cross_items = new ArrayList<CrossElement>();
    public boolean alway_tracking = false;
    public int loading_type = 0;
    public boolean loop_video = false;
    public float time_wait_ads = 10.0f;
    public float time_wait_video = 5.0f;
    public float time_delay_show = 0.0f;
    /**
     * The default comes from passing a fixed address through InHouseAdsPlugin.link; a
     * "server_link" key replaces it.
     */
    public String server_link = InHouseAdsPlugin.link("https://us-central1-cross-promotion-pama.cloudfunctions.net/");
    public float roll_out = 100.0f;
    public float caps = 0.0f;
    public String caps_type = "session";
    public int index_update = 0;
    public boolean is_auto_close = true;

    public InHouseCrossData(){}
    /**
     * A null object makes the first has call throw NullPointerException, which the JSONException
     * handler does not catch.
     */
    public InHouseCrossData(JSONObject object) {
        try
        {
            // A key that is present but holds a value of the wrong kind throws JSONException and
            // ends parsing here.
            if (object.has("type")) {
                type= object.getString("type");
            }

            if (object.has("screen_ratio")) {
                screen_ratio = (float)object.getDouble("screen_ratio");
            }
            if (object.has("video_screen_ratio")) {
                video_screen_ratio = (float)object.getDouble("video_screen_ratio");
            }
            if (object.has("alway_tracking")) {
                alway_tracking = object.getBoolean("alway_tracking");
            }
            if (object.has("loading_type")) {
                loading_type= object.getInt("loading_type");
            }
            if (object.has("loop_video")) {
                loop_video= object.getBoolean("loop_video");
            }
            if (object.has("time_wait_ads")) {
                time_wait_ads = (float)object.getDouble("time_wait_ads");
            }
            if (object.has("time_wait_video")) {
                time_wait_video = (float)object.getDouble("time_wait_video");
            }
            if (object.has("time_delay_show")) {
                time_delay_show= (float)object.getDouble("time_delay_show");
            }
            if (object.has("server_link")) {
                server_link = object.getString("server_link");
            }
            if (object.has("region")) {
                region= object.getString("region");
            }
            if (object.has("roll_out")) {
                roll_out= (float)object.getDouble("roll_out");
            }
            if (object.has("caps")) {
                caps= (float)object.getDouble("caps");
            }
            if (object.has("caps_type")) {
                caps_type= object.getString("caps_type");
            }
            if (object.has("index_update")) {
                index_update= object.getInt("index_update");
            }
            if (object.has("is_auto_close")) {
                is_auto_close= object.getBoolean("is_auto_close");
            }

            // The list is replaced before the required cross_items array is read, so a missing
            // array, for which getJSONArray throws, leaves an empty list.
            cross_items = new ArrayList<CrossElement>();
            JSONArray array = object.getJSONArray("cross_items");
            if(array!=null)
            {
                for(int i=0;i<array.length();i++)
                {

                    JSONObject jsontmp2 = array.getJSONObject(i);
                    if(jsontmp2!=null)
                    {
                        // app_name, bundle_id and variants are required for each item; a missing
                        // one abandons this item and all later ones, while items already added
                        // stay in cross_items.
                        CrossElement ele = new CrossElement();
                        ele.app_name = jsontmp2.getString("app_name");
                        ele.bundle_id = jsontmp2.getString("bundle_id");

                        JSONArray array2 = jsontmp2.getJSONArray("variants");
                        ele.variants = new ArrayList<CrossElementVariant>();
                        for(int k = 0;k<array2.length();k++)
                        {
                            JSONObject jsontmp = array2.getJSONObject(k);
                            CrossElementVariant variant = new CrossElementVariant();
                            // app_link is the only required variant key; every other key falls
                            // back to the CrossElementVariant default.
                            variant.app_link = jsontmp.getString("app_link");
                            if (jsontmp.has("image_link")) {
                                variant.image_link = jsontmp.getString("image_link");
                            }
                            if (jsontmp.has("video_link")) {
                                variant.video_link = jsontmp.getString("video_link");
                            }
                            if (jsontmp.has("icon_link")) {
                                variant.icon_link = jsontmp.getString("icon_link");
                            }
                            if (jsontmp.has("market_link")) {
                                variant.market_link = jsontmp.getString("market_link");
                            }
                            if (jsontmp.has("loop_video")) {
                                variant.loop_video = jsontmp.getBoolean("loop_video");
                            }
                            if (jsontmp.has("vleft")) {
                                variant.vleft= jsontmp.getInt("vleft");
                            }
                            if (jsontmp.has("vtop")) {
                                variant.vtop= jsontmp.getInt("vtop");
                            }
                            if (jsontmp.has("vright")) {
                                variant.vright= jsontmp.getInt("vright");
                            }
                            if (jsontmp.has("vbottom")) {
                                variant.vbottom= jsontmp.getInt("vbottom");
                            }
                            if (jsontmp.has("close_location")) {
                                variant.close_location= jsontmp.getString("close_location");
                            }
                            if (jsontmp.has("roll_out")) {
                                // The top-level roll_out is read as a float, but the variant value
                                // is read with getInt.
                                variant.roll_out= jsontmp.getInt("roll_out");
                            }

                            if (jsontmp.has("loading_type")) {
                                variant.loading_type= jsontmp.getString("loading_type");
                            }
                            //parse variant
                            ele.variants.add(variant);
                        }
                        cross_items.add(ele);
                    }
                }
            }
            // Reached only if no exception occurred, and even then an empty cross_items array
            // leaves isInitial false.
            if (cross_items.size()>0) {
                isInitial = true;
            }
        }
        catch (JSONException ex) {
            Log.e(TAG, "InHouseCrossData: parse json error:"+ex.getMessage());
        }
    }
}
