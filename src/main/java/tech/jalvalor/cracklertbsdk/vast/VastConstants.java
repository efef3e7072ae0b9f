/*
 * Holds the shared constants for VAST playback. These are two default JSON configs for the
 * player's close, call-to-action, mute and skip controls, and two lists of accepted MIME types.
 * There are also typed DataStore preference keys: long and int keys for each of the banner,
 * interstitial and rewarded formats, and string keys for request context such as content category,
 * store URL and app domain. Keeping the keys here means every reader and writer of a setting uses
 * the same stored name and value type.
 */
package tech.jalvalor.cracklertbsdk.vast;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class VastConstants{
   /**
    * The full control config. Each of close, cta, mute and skip gives colors, alignments and
    * padding. Close and skip also carry delay_seconds, skip adds font and border sizes plus a
    * two-element timer array, and cta adds its button text. The flags is_all_area_clickable and
    * mute are JSON strings such as "false", not JSON booleans.
    */
   public static final String controlsConfigJson = "{\n" +
           "                                  \"close\": {\n" +
           "                                    \"background_color\": \"#000000\",\n" +
           "                                    \"control_size\": 28,\n" +
           "                                    \"delay_seconds\": 5,\n" +
           "                                    \"foreground_color\": \"#00ffff\",\n" +
           "                                    \"horizontal_alignment\": \"right\",\n" +
           "                                    \"padding\": 15,\n" +
           "                                    \"vertical_alignment\": \"top\"\n" +
           "                                  },\n" +
           "                                  \"is_all_area_clickable\": \"false\",\n" +
           "                                  \"cta\": {\n" +
           "                                    \"background_color\": \"#ff9933\",\n" +
           "                                    \"foreground_color\": \"#000000\",\n" +
           "                                    \"horizontal_alignment\": \"right\",\n" +
           "                                    \"padding\": 10,\n" +
           "                                    \"text\": \"Click To learn\",\n" +
           "                                    \"vertical_alignment\": \"bottom\"\n" +
           "                                  },\n" +
           "                                  \"mute\": {\n" +
           "                                    \"background_color\": \"#000000\",\n" +
           "                                    \"control_size\": 25,\n" +
           "                                    \"foreground_color\": \"#ff9933\",\n" +
           "                                    \"horizontal_alignment\": \"left\",\n" +
           "                                    \"mute\": \"false\",\n" +
           "                                    \"padding\": 10,\n" +
           "                                    \"vertical_alignment\": \"top\"\n" +
           "                                  },\n" +
           "                                  \"skip\": {\n" +
           "                                    \"background_color\": \"#ff9933\",\n" +
           "                                    \"control_size\": 25,\n" +
           "                                    \"delay_seconds\": 18,\n" +
           "                                    \"foreground_color\": \"#000000\",\n" +
           "                                    \"horizontal_alignment\": \"right\",\n" +
           "                                    \"padding\": 15,\n" +
           "                                    \"vertical_alignment\": \"top\",\n" +
           "                                    \"font_size\":15,\n" +
           "                                    \"border_size\":20,\n" +
           "                                    \"timer\": [5,3]\n" +
           "                                  }\n" +
           "                                }";

   /**
    * A smaller config that sets only mute to the string "true" and the skip timer to [5,3]. It
    * carries none of the colors, sizes or alignments of the full config.
    */
   public static final String partialConfigJson = "{\n" +
           "    \"mute\":{\n" +
           "    \"mute\": \"true\"\n" +
           "    },\n" +
           "    \"skip\": {\n" +
           "    \"timer\": [5,3]\n" +
           "    }\n" +
           "}";

   /**
    * Eight media MIME types, covering plain video containers, DASH and HLS manifests, and
    * audio-only formats.
    */
   public static final List<String> supportedMimeTypes = CollectionsKt.listOf(
           "video/webm",
           "video/mp4",
           "video/3gpp",
           "application/dash+xml",
           "application/x-mpegurl",
           "audio/mp3",
           "audio/ogg",
           "audio/mp4"
   );

   /**
    * The three plain video container types only, a subset of supportedMimeTypes with no manifest
    * or audio entries.
    */
   public static final List<String> rtbMimeTypes = CollectionsKt.listOf(
           "video/webm",
           "video/mp4",
           "video/3gpp"
   );

   /**
    * Long keys per format, with names prefixed bn, in and rw. DataStore finds saved values by
    * these names, so renaming one loses what was stored under it.
    */
   public static final Preferences.Key<Long> bannerBlockTimeKey = PreferencesKeys.longKey("bn_block_time");
   public static final Preferences.Key<Long> interstitialBlockTimeKey = PreferencesKeys.longKey("in_block_time");
   public static final Preferences.Key<Long> rewardedBlockTimeKey = PreferencesKeys.longKey("rw_block_time");

   /**
    * Int keys per format. The rewarded key is named rw_block_req rather than following the
    * rate_limit pattern of the other two, and its name must stay as is to keep reading saved
    * values.
    */
   public static final Preferences.Key<Integer> bannerRateLimitKey = PreferencesKeys.intKey("bn_rate_limit");
   public static final Preferences.Key<Integer> interstitialRateLimitKey = PreferencesKeys.intKey("in_rate_limit");
   public static final Preferences.Key<Integer> rewardedBlockRequestKey = PreferencesKeys.intKey("rw_block_req");

   /**
    * Long keys per format under the opt_exp_time names.
    */
   public static final Preferences.Key<Long> bannerOptExpTimeKey = PreferencesKeys.longKey("bn_opt_exp_time");
   public static final Preferences.Key<Long> interstitialOptExpTimeKey = PreferencesKeys.longKey("in_opt_exp_time");
   public static final Preferences.Key<Long> rewardedOptExpTimeKey = PreferencesKeys.longKey("rw_opt_exp_time");

   /**
    * String keys for request context, each stored under a name prefixed cr_.
    */
   public static final Preferences.Key<String> contentCategoryKey = PreferencesKeys.stringKey("cr_contentCat");

   public static final Preferences.Key<String> gppSectionIdKey = PreferencesKeys.stringKey("cr_gppSectionId");

   public static final Preferences.Key<String> playbackMethodsKey = PreferencesKeys.stringKey("cr_playBackMethods");

   public static final Preferences.Key<String> storeUrlKey = PreferencesKeys.stringKey("cr_storeUrl");

   /**
    * Allowed and blocked ad categories are kept under separate keys.
    */
   public static final Preferences.Key<String> adCategoriesKey = PreferencesKeys.stringKey("cr_adCategories");
   public static final Preferences.Key<String> blockedAdCategoriesKey = PreferencesKeys.stringKey("cr_blockedAdCategories");

   public static final Preferences.Key<String> appDomainKey = PreferencesKeys.stringKey("cr_appDomain");

   public static final Preferences.Key<String> inventoryStateKey = PreferencesKeys.stringKey("cr_inventoryState");

   /**
    * Returns the same string as the public controlsConfigJson field.
    */
   public static final String getControlsConfigJson() {
       return controlsConfigJson;
   }

   /**
    * Returns the same string as the public partialConfigJson field.
    */
   public static final String getPartialConfigJson() {
       return partialConfigJson;
   }
}
