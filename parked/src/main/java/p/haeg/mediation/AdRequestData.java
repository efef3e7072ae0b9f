/*
 * Collects the description of one ad impression (ids, sizes, ad formats, SDKs, markup, bid and
 * filter data) and turns it into the JSON bodies for requests, logs, bids, submissions and quality
 * events. The constructors and loadSdkDefaults pull app-wide values from the AppInfo and
 * ConfigHolder singletons: key, user agent, host, cached config and A/B test data. Setters,
 * setHbParams, setBidInfo and applyConfig fill the impression-specific fields afterwards. Most
 * event builders start from toBaseJson, which embeds toMetaJson, and then add fields through
 * addCommonFields or toBidPayload. Builders read fields at call time, so a value set after one
 * build appears only in later builds.
 */
package p.haeg.mediation;

import android.net.Uri;
import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdData;
import com.mibefen.unity.mediation.AHUnityMediators;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestData {
	/**
	 * The only field that can't be reassigned. Each constructor either takes it from the caller or
	 * draws a random UUID, and it is what goes out as imp or imp_id.
	 */
	public final UUID impressionId;
	public String sdkKey;
	public String unityVersion;
	public String queryId;
	public String tag;
	public String cid;
	public String adUnitId;
	public AdFormat adFormat;
	public AdFormat parentAdFormat;
	public AdFormatConfig2 adFormatConfig;
	public Integer width;
	public Integer height;
	public AdSdk parentAdSdk;
	public AdSdk adSdk;
	public String location;
	public String userAgent;
	public String clientVersion;
	public String hostname;
	public String html;
	public JSONObject content;
	public JSONArray urls;
	public String biddingId;
	public String eventValue;
	public String hbBidder;
	public String hbVendor;
	public Double hbCpm;
	public String hbCurrency;
	public String hbCid;
	public String cdn;
	public String accountType;
	public String bidderDomain;
	public String bidCreativeId;
	public Integer rdType;
	public String blVersion;
	public String responseType;
	public Long bdTimestamp;
	public boolean isAfc;
	public boolean isEbda;
	public boolean isEbdaSecondary;
	public String genCid;
	public String configJs;
	public String lineItemId;
	public String advertiser;
	public String order;
	public String adUid;
	public String customImp;
	public String customParam1;
	public String customParam2;
	public String customParam3;
	public String destination;
	public JSONArray yieldGroupIds;
	public String dataPayload;
	public RequestType requestType;
	public String sdkTestId;
	public String sdkTestGroup;
	public Long sdkTestAgeInHours;
	public Long sdkTestStartTimestamp;
	public Long sdkLastTimeRequest;
	public JSONObject extraJson;

	/**
	 * The copy gets a fresh random impression id; use the two-argument form to keep an existing
	 * one.
	 */
	public AdRequestData(AdRequestData adRequestData) {
		this(adRequestData, UUID.randomUUID());
	}

	/**
	 * Copies only the fields listed below, so advertiser, lineItemId, the bid info and the custom
	 * params start null or false. content and urls are assigned by reference, so the copy and the
	 * source share the same JSON objects. loadSdkDefaults then rereads the app-wide values instead
	 * of copying them.
	 */
	public AdRequestData(AdRequestData adRequestData, UUID impressionId) {
		this.impressionId = impressionId;
		this.cid = adRequestData.cid;
		this.adUnitId = adRequestData.adUnitId;
		this.queryId = adRequestData.getQueryId();
		this.width = adRequestData.width;
		this.height = adRequestData.height;
		this.adFormat = adRequestData.adFormat;
		this.parentAdFormat = adRequestData.parentAdFormat;
		this.adFormatConfig = adRequestData.adFormatConfig;
		this.parentAdSdk = adRequestData.parentAdSdk;
		this.adSdk = adRequestData.adSdk;
		this.biddingId = adRequestData.biddingId;
		this.tag = adRequestData.tag;
		this.html = adRequestData.html;
		this.content = adRequestData.content;
		this.urls = adRequestData.urls;
		this.location = adRequestData.location;
		this.hbBidder = adRequestData.hbBidder;
		this.hbVendor = adRequestData.hbVendor;
		this.hbCpm = adRequestData.hbCpm;
		this.hbCurrency = adRequestData.hbCurrency;
		this.hbCid = adRequestData.hbCid;
		loadSdkDefaults();
	}

	/**
	 * Sets only the ad unit and the SDK before loading defaults; every other impression field
	 * stays null until a setter runs.
	 */
	public AdRequestData(String adUnitId, AdSdk sdk) {
		this.impressionId = UUID.randomUUID();
		this.adUnitId = adUnitId;
		this.adSdk = sdk;
		loadSdkDefaults();
	}

	/**
	 * Passing false leaves the key, user agent, host and the other app-wide fields null until
	 * loadSdkDefaults or reinitialize runs. Builders still put those keys, but org.json removes a
	 * key whose value is null, so they drop out of the output.
	 */
	public AdRequestData(boolean loadSdkDefaults) {
		this.impressionId = UUID.randomUUID();
		if (loadSdkDefaults) loadSdkDefaults();
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public AdFormat getAdFormat() {
		return adFormat;
	}

	public AdSdk getAdSdk() {
		return adSdk;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public JSONObject getContent() {
		return content;
	}

	public void setEventValue(String eventValue) {
		this.eventValue = eventValue;
	}

	/**
	 * Declared final because the constructors call it, so a subclass can't change what runs during
	 * construction. Each call reads the current values and overwrites the earlier ones. The A/B
	 * test fields are written only when a test config exists and is enabled; otherwise they keep
	 * what they held, so a reinitialize after a test ends leaves the old test values in place.
	 */
	public final void loadSdkDefaults() {
		sdkKey = AppInfo.getInstance().getSdkKey();
		bdTimestamp = ConfigHolder.getInstance().getPrefs().getLong("bdTs");
		accountType = ConfigHolder.getInstance().getPrefs().getString("accountType");
		cdn = ConfigHolder.getInstance().getPrefs().getString("cdn");
		userAgent = AppInfo.getInstance().getUserAgent();
		hostname = AppInfo.getInstance().getHostname();
		clientVersion = AppInfo.getInstance().getClientVersion();
		genCid = ConfigHolder.getInstance().getCache().getString("gen_cid");
		configJs = ConfigHolder.getInstance().getCache().getString("config_js");
		// The class is checked by name so that it is not loaded when the Unity plugin is absent
		unityVersion = ClassUtils.isClassPresent("com.mibefen.unity.mediation.AHUnityMediators") ? AHUnityMediators.getUnityVersion() : null;
		if (ConfigHolder.getInstance().getAbTestConfig() != null && ConfigHolder.getInstance().getAbTestConfig().isTestEnabled()) {
			sdkTestId = ConfigHolder.getInstance().getAbTestConfig().getTestId();
			sdkTestGroup = ConfigHolder.getInstance().getAbTestConfig().getTestGroup();
			sdkTestAgeInHours = ConfigHolder.getInstance().getAbTestConfig().getTestAgeHours();
			sdkTestStartTimestamp = ConfigHolder.getInstance().getAbTestConfig().getTestStartTimestamp();
			sdkLastTimeRequest = ConfigHolder.getInstance().getAbTestConfig().getLastRequestTime();
		}
	}

	/**
	 * Builds the nested meta object that toBaseJson and toRequestJson both embed. Null fields,
	 * such as an unset destination or custom params, drop out because org.json removes a key put
	 * with null.
	 */
	public final JSONObject toMetaJson() throws JSONException {
		JSONObject meta = new JSONObject();
		meta.put("adup", adUnitId);
		meta.put("w", width);
		meta.put("h", height);
		meta.put("ua", userAgent);
		meta.put("isEBDA", isEbda);
		meta.put("isAfc", isAfc);
		meta.put("dcid", buildCreativeId());
		meta.put("dest", destination);
		if (yieldGroupIds != null) {
			meta.put("ygIds", yieldGroupIds);
		}
		if (parentAdSdk != null) {
			meta.put("mt", parentAdSdk.getId());
			meta.put("mv", resolveSdkVersion(parentAdSdk));
		}
		if (adSdk != null) {
			meta.put("man", adSdk.getId());
			meta.put("manv", resolveSdkVersion(adSdk));
			// adv and dn always get the same value, chosen in this order: a non-empty advertiser,
			// else the SDK name in upper case when there is no header-bidding bidder, else
			// hbBidder. For example, with advertiser and hbBidder both empty and an SDK named abc,
			// both become ABC. Locale.US keeps the upper-casing the same on every device locale.
			if (!TextUtils.isEmpty(advertiser)) {
				meta.put("adv", advertiser);
				meta.put("dn", advertiser);
			} else if (TextUtils.isEmpty(hbBidder)) {
				meta.put("adv", adSdk.getName().toUpperCase(Locale.US));
				meta.put("dn", adSdk.getName().toUpperCase(Locale.US));
			} else {
				meta.put("adv", hbBidder);
				meta.put("dn", hbBidder);
			}
			meta.put("target_sdk", adSdk.getDisplayName());
		}
		if (!TextUtils.isEmpty(adUid)) {
			meta.put("aduid", adUid);
		}
		meta.put("custom_imp", customImp);
		meta.put("cust1", customParam1);
		meta.put("cust2", customParam2);
		meta.put("cust3", customParam3);
		if (adFormat != null) {
			meta.put("adf", adFormat.getId());
		}
		if (parentAdFormat != null) {
			meta.put("padf", parentAdFormat.getId());
		}
		if (adFormatConfig != null) {
			meta.put("adfc", adFormatConfig.getConfigId());
		}
		meta.put("i", AppInfo.getInstance().getPimp());
		meta.put("l", hostname);
		meta.put("p_ver", clientVersion);
		meta.put("data", dataPayload);
		AdQualityRegistry adQualityRegistry = AdQualityRegistry.getInstance();
		if (adQualityRegistry.getMonitoringConfig() != null) {
			// An empty monitored-networks array is reported as the literal text [ALL]; otherwise
			// Arrays.toString renders the list, so two entries A and B become [A, B].
			meta.put("monitoredAdNetworks", adQualityRegistry.getMonitoringConfig().getMonitoredNetworks().length == 0 ? "[ALL]" : Arrays.toString(adQualityRegistry.getMonitoringConfig().getMonitoredNetworks()));
			meta.put("monitoredSpecificAdNetworks", adQualityRegistry.getMonitoringConfig().getSpecificNetworks());
			meta.put("debugMode", adQualityRegistry.getMonitoringConfig().isDebugMode());
		}
		meta.put("config_ver", configJs);
		meta.put("biddingId", biddingId);
		return meta;
	}

	/**
	 * Returns an empty string for null, so callers can put the result without a null check;
	 * otherwise the version comes from the default AdManager.
	 */
	public final String resolveSdkVersion(AdSdk sdk) {
		return sdk == null ? "" : AdManager.getDefaultInstance().getSdkVersion(sdk);
	}

	/**
	 * An explicit non-empty cid wins, and a missing SDK gives an empty string. Otherwise the
	 * result is AH plus a hash of the concatenated SDK, ad unit (or empty), genCid and hostname. A
	 * null genCid or hostname is concatenated as the text null, so the same inputs always give the
	 * same id.
	 */
	public String buildCreativeId() {
		if (!TextUtils.isEmpty(cid)) {
			return cid;
		} else if (adSdk == null) {
			return "";
		}

		return "AH" + ClassUtils.hashId(adSdk + (adUnitId != null ? adUnitId : "") + genCid + hostname);
	}

	public AdFormatConfig2 getAdFormatConfig() {
		return adFormatConfig;
	}

	public AdFormat getParentAdFormat() {
		return parentAdFormat;
	}

	public String getQueryId() {
		return queryId;
	}

	public String getTag() {
		return tag;
	}

	public String getAdUnit() {
		return adUnitId;
	}

	public UUID getImpressionId() {
		return impressionId;
	}

	public String getLocation() {
		return location;
	}

	public AdSdk getParentAdSdk() {
		return parentAdSdk;
	}

	/**
	 * Unlike buildCreativeId, this turns a null cid into a single space, while an empty cid is
	 * returned as it is.
	 */
	public String getCid() {
		return cid == null ? " " : cid;
	}

	/**
	 * Body for an ad request; requestType must be set before calling. A JSONException is logged
	 * and the keys put so far are returned. ts and isc are read fresh on every call.
	 */
	public JSONObject toRequestJson() {

		JSONObject json = new JSONObject();
		try {
			if (parentAdSdk != null) {
				json.put("mt", parentAdSdk.getId());
				json.put("mv", resolveSdkVersion(parentAdSdk));
			}

			if (adSdk != null) {
				json.put("man", adSdk.getId());
				json.put("manv", resolveSdkVersion(adSdk));
			}
			if (adFormat != null) {
				json.put("adf", adFormat.getId());
			}
			if (parentAdFormat != null) {
				json.put("padf", parentAdFormat.getId());
			}
			if (adFormatConfig != null) {
				json.put("adfc", adFormatConfig.getConfigId());
			}
			json.put("type", requestType.name().toLowerCase(Locale.US));
			json.put("ua", userAgent);
			json.put("ts", System.currentTimeMillis());
			json.put("c_ver", "2.32.1");
			json.put("u_ver", unityVersion);
			json.put("key", sdkKey);
			json.put("s_ver", "2.32.1");
			json.put("w_type", "android-sdk");
			json.put("meta", toMetaJson());
			json.put("imp", impressionId);
			json.put("at", accountType);
			json.put("site", hostname);
			json.put("loc", location);
			json.put("cdn", cdn);
			json.put("qid", queryId);
			json.put("isc", ConfigHolder.getInstance().getSettings().isCollectingEnabled());
			json.put("bdTs", bdTimestamp);
			json.put("sdkTestId", sdkTestId);
			json.put("sdkTestGroup", sdkTestGroup);
			json.put("sdkTestAgeInHours", sdkTestAgeInHours);
			json.put("sdkTestStartTimestamp", sdkTestStartTimestamp);
			json.put("sdkLastTimeRequest", sdkLastTimeRequest);
		} catch (JSONException e) {
			Logger2.log(e);
		}

		return json;
	}

	/**
	 * Catches any Exception, not just JSONException, so a null parentAdFormat or adFormat ends the
	 * build early and returns the keys put before it.
	 */
	public JSONObject toLogJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("key", sdkKey);
			json.put("pimp", AppInfo.getInstance().getPimp());
			json.put("adv", advertiser);
			json.put("w_type", "android-sdk");
			json.put("c_ver", "2.32.1");
			json.put("padf", parentAdFormat.getId());
			json.put("adf", adFormat.getId());
		} catch (Exception e) {
			Logger2.log(e);
		}

		return json;
	}

	public void setAdSdk(AdSdk adSdk) {
		this.adSdk = adSdk;
	}

	/**
	 * A payload over 409600 characters loses its last 51200 characters; for example, a
	 * 500000-character string keeps its first 448800. Shorter strings and null are stored
	 * unchanged.
	 */
	public void setDataPayload(String data) {
		// Oversized payloads are cut before they are stored
		if (data != null && data.length() > 409600) {
			data = ClassUtils.substring(data, 0, data.length() - 51200);
		}
		this.dataPayload = data;
	}

	public void setContent(JSONObject content) {
		this.content = content;
	}

	public void setExtraJson(JSONObject extraJson) {
		this.extraJson = extraJson;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void reinitialize() {
		loadSdkDefaults();
	}

	public String getHtml() {
		return html;
	}

	public void setParentAdFormat(AdFormat parentAdFormat) {
		this.parentAdFormat = parentAdFormat;
	}

	public void setAdFormatConfig(AdFormatConfig2 adFormatConfig) {
		this.adFormatConfig = adFormatConfig;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	public void setParentAdSdk(AdSdk adSdk) {
		this.parentAdSdk = adSdk;
	}

	public void setAdFormat(AdFormat adFormat) {
		this.adFormat = adFormat;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setBiddingId(String biddingId) {
		this.biddingId = biddingId;
	}

	/**
	 * A null info leaves all five header-bidding fields untouched; otherwise each one is
	 * overwritten with whatever info returns, nulls included.
	 */
	public void setHbParams(AdViewInfo info) {
		if (info == null) return;
		this.hbBidder = info.getHbBidder();
		this.hbVendor = info .getHbVendor();
		this.hbCpm = info .getHbCpm();
		this.hbCurrency = info .getHbCurrency();
		this.hbCid = info.getHbCid();
	}

	/**
	 * A null bidInfo keeps the previous bid fields; otherwise all five are replaced.
	 */
	public void setBidInfo(BidInfo bidInfo) {
		if (bidInfo == null) return;
		this.bidderDomain = bidInfo.getBidderDomain();
		this.bidCreativeId = bidInfo.bidCreativeId;
		this.blVersion = bidInfo.blVersion;
		this.rdType = bidInfo.rdType;
		this.responseType = bidInfo.responseType;
	}

	/**
	 * Click-threshold event: the base JSON plus tag, html, urls and content. eventType is set only
	 * for interstitial and rewarded parent formats. isSilent follows the A/B config only when the
	 * click-threshold rules apply to the parent format, and is false otherwise. Neither key is set
	 * when parentAdFormat is null.
	 */
	public JSONObject toClickThresholdJson(ClickThresholdData.ClickThresholdItem item) {
		JSONObject json = new JSONObject();
		try {
			// The empty object created above is what comes back if toBaseJson throws; a later
			// failure returns the partly built base instead.
			json = toBaseJson();
			addCommonFields(json);
			if (parentAdFormat != null) {
				switch (parentAdFormat) {
					case INTERSTITIAL:
						json.put("eventType", EventType.INTERSTITIAL_CLICKS_THRESHOLD_BLOCKING.getValue());
						break;
					case REWARDED:
						json.put("eventType", EventType.REWARDED_CLICKS_THRESHOLD_BLOCKING.getValue());
						break;
				}
				if (AdQualityRegistry.getInstance().getClickThresholdRules().isApplicableFor(parentAdFormat)) {
					json.put("isSilent", ConfigHolder.getInstance().getAbTestConfig().isSilent());
				} else {
					json.put("isSilent", false);
				}
			}
			JSONObject eventValue = new JSONObject();
			eventValue.put("clicks", item.getNumberOfUserClicks());
			eventValue.put("minDisplayTime", item.getMinDisplayTime());
			eventValue.put("actualNumberOfClicks", item.getActualNumberOfClicks());
			json.put("eventValue", eventValue);
			// For the Unity SDK the markup keys added by addCommonFields are taken out again, so
			// this removal has to stay after that call.
			if (adSdk != null && adSdk == AdSdk.UNITY) {
				json.remove("html");
				json.remove("tag");
			}
		} catch (JSONException e) {
			Logger2.log(e);
		}
		return json;
	}

	/**
	 * Same shape as the click-threshold event, but with the time-limit event types and rules, and
	 * eventValue is the raw number rather than an object.
	 */
	public JSONObject toTimeLimitJson(long eventValue) {
		JSONObject json = new JSONObject();
		try {
			json = toBaseJson();
			addCommonFields(json);
			if (parentAdFormat != null) {
				switch (parentAdFormat) {
					case INTERSTITIAL:
						json.put("eventType", EventType.INTERSTITIAL_TIME_LIMIT.getValue());
						break;
					case REWARDED:
						json.put("eventType", EventType.REWARDED_TIME_LIMIT.getValue());
						break;
				}
				if (AdQualityRegistry.getInstance().getTimeLimitRules().isApplicableFor(parentAdFormat)) {
					json.put("isSilent", ConfigHolder.getInstance().getAbTestConfig().isSilent());
				} else {
					json.put("isSilent", false);
				}
			}
			json.put("eventValue", eventValue);
			if (adSdk != null && adSdk == AdSdk.UNITY) {
				json.remove("html");
				json.remove("tag");
			}
		} catch (JSONException e) {
			Logger2.log(e);
		}
		return json;
	}

	/**
	 * eventValue comes from setEventValue and is left out when null or empty.
	 */
	public JSONObject toAutoplayEventJson() {
		JSONObject json = new JSONObject();
		try {
			json = toBaseJson();
			addCommonFields(json);
			json.put("eventType", EventType.AUTOPLAY_SOUND.getValue());
			if (!TextUtils.isEmpty(eventValue)) {
				json.put("eventValue", eventValue);
			}
		} catch (JSONException e) {
			Logger2.log(e);
		}
		return json;
	}

	/**
	 * Overwrites each listed field with the filter's value even when that value is null. A null
	 * creative id therefore clears an earlier cid, and buildCreativeId falls back to the hash. A
	 * null adFilterData changes nothing.
	 */
	public void applyConfig(AdFilterData adFilterData) {
		if (adFilterData == null) return;
		this.advertiser = adFilterData.getAdvertiserId();
		this.adUid = adFilterData.getAdUnitId();
		this.width = adFilterData.getWidth();
		this.height = adFilterData.getHeight();
		this.lineItemId = adFilterData.getLineItemId();
		this.cid = adFilterData.getCreativeId();
		this.order = adFilterData.getOrderId();
		this.customImp = adFilterData.getCustImp();
		this.customParam1 = adFilterData.getCust1();
		this.customParam2 = adFilterData.getCust2();
		this.customParam3 = adFilterData.getCust3();

	}

	/**
	 * A null size keeps the current width and height.
	 */
	public void setSize(AdSize2 size) {
		if (size == null) return;
		this.width = size.getWidth();
		this.height = size.getHeight();
	}

	/**
	 * Replaces urls with a new array holding only the entries whose parsed host is non-null. For
	 * example, an absolute http URL is kept and a relative path like /a/b is dropped. An exception
	 * while parsing is logged and that entry is skipped.
	 */
	public void setUrls(Set<String> urls) {
		this.urls = new JSONArray();
		for (String url : urls) {
			try {
				Uri uri = Uri.parse(url);
				if (uri.getHost() != null) this.urls.put(url);
			} catch (Exception e) {
				Logger2.log(e);
			}
		}
	}

	/**
	 * Adds the b flag on top of toBidPayload; after a JSONException the result may be empty or
	 * partial.
	 */
	public JSONObject toBidJsonWithFlag(boolean isAd, boolean isOnlyForSampleReporting, boolean isUseTag) {
		JSONObject json = new JSONObject();
		try {
			json = toBidPayload(isAd, isOnlyForSampleReporting, isUseTag);
			json.put("b", isAd);
		} catch (JSONException e) {
			Logger2.log(e);
		}
		return json;
	}

	/**
	 * Unlike most builders, this one passes JSONException to the caller. The three flags decide
	 * whether pimp, imp_id and creative_id are added. data is nested as given, next to a fixed
	 * schema version and the caller's structure type.
	 */
	public JSONObject toSubmitJson(
			boolean isPimpRequired,
			boolean isImpressionIdRequired,
			boolean isCreativeIdRequired,
			String dataStructureType,
			JSONObject data
	) throws JSONException {
		JSONObject json = new JSONObject();

		json.put("key", sdkKey);
		json.put("platform", "android-sdk");
		json.put("adup", adUnitId);
		json.put("ua", userAgent);

		if (isPimpRequired) {
			json.put("pimp", AppInfo.getInstance().getPimp());
		}
		if (isImpressionIdRequired) {
			json.put("imp_id", impressionId);
		}
		if (isCreativeIdRequired) {
			json.put("creative_id", buildCreativeId());
		}

		json.put("hostname", hostname);
		json.put("client_ver", clientVersion);
		json.put("sdk_ver", "2.32.1");
		json.put("u_ver", unityVersion);
		json.put("config_ver", configJs);
		json.put("w", width);
		json.put("h", height);

		if (adFormat != null) {
			json.put("adf", adFormat.getId());
		}
		if (parentAdFormat != null) {
			json.put("padf", parentAdFormat.getId());
		}
		if (adFormatConfig != null) {
			json.put("adfc", adFormatConfig.getConfigId());
		}

		if (parentAdSdk != null) {
			json.put("mt", parentAdSdk.getId());
			json.put("mv", resolveSdkVersion(parentAdSdk));
		}
		if (adSdk != null) {
			json.put("man", adSdk.getId());
			json.put("manv", resolveSdkVersion(adSdk));
		}

		json.put("sdkTestId", sdkTestId);
		json.put("sdkTestGroup", sdkTestGroup);
		json.put("sdkTestAgeInHours", sdkTestAgeInHours);
		json.put("sdkTestStartTimestamp", sdkTestStartTimestamp);
		json.put("sdkLastTimeRequest", sdkLastTimeRequest);

		json.put("data_schema_ver", "1.2.0");
		json.put("data_structure_type", dataStructureType);
		json.put("data", data);

		return json;
	}

	/**
	 * Adds the markup fields to event bodies. When content holds ge_vast_content, only that value
	 * is sent, under vast_content, and content itself is left out.
	 */
	public final void addCommonFields(JSONObject json) throws JSONException {
		json.put("tag", tag);
		json.put("html", html);
		json.put("urls", urls);
		if (content != null && content.has("ge_vast_content")) {
			json.put("vast_content", content.get("ge_vast_content"));
		} else {
			json.put("content", content);
		}
	}

	/**
	 * With isUseTag, the tag key falls back to html when tag is empty. html is added only for ads
	 * when both strings are non-null and together stay under 409600 characters; for example,
	 * 300000 + 100000 = 400000 passes. A null tag keeps the html key out, because the check needs
	 * both strings non-null. Without isUseTag, content or VAST content is sent instead, chosen the
	 * same way as in addCommonFields.
	 */
	public final JSONObject toBidPayload(boolean isAd, boolean isOnlyForSampleReporting, boolean isUseTag) throws JSONException {
		JSONObject json = toBaseJson();

		if (isUseTag) {
			//set tag
			if (TextUtils.isEmpty(tag)) {
				json.put("tag", html);
			} else {
				json.put("tag", tag);
			}
			if (isAd && html != null && tag != null && html.length() + tag.length() < 409600) {
				json.put("html", html);
			}
			json.put("urls", urls);
		} else {
			if (content != null && content.has("ge_vast_content")) {
				json.put("vast_content", content.get("ge_vast_content"));
			} else {
				json.put("content", content);
			}
		}

		// A sample report carries r=sample and none of the bid fields; otherwise r holds the
		// responseType stored by setBidInfo.
		if (isOnlyForSampleReporting) {
			json.put("r", "sample");
		} else {
			json.put("bdmn", bidderDomain);
			json.put("bcid", bidCreativeId);
			json.put("blVer", blVersion);
			json.put("rdType", rdType);
			json.put("r", responseType);
		}
		json.put("is", isOnlyForSampleReporting);

		return json;
	}

	/**
	 * Shared base for most event and bid bodies. It calls toMetaJson, so meta is rebuilt and ts is
	 * read anew on every call. The five header-bidding keys appear only when hbBidder is
	 * non-empty.
	 */
	public final JSONObject toBaseJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("key", sdkKey);
		json.put("imp", impressionId);
		json.put("w_type", "android-sdk");
		json.put("s_ver", "2.32.1");
		json.put("u_ver", unityVersion);
		json.put("at", accountType);
		json.put("site", hostname);
		json.put("loc", location);
		json.put("cdn", cdn);
		json.put("isc", ConfigHolder.getInstance().getSettings().isCollectingEnabled());
		json.put("pimp", AppInfo.getInstance().getPimp());
		json.put("meta", toMetaJson());
		json.put("ts", System.currentTimeMillis());
		json.put("qid", queryId);
		json.put("c_ver", "2.32.1");
		json.put("cid", buildCreativeId());
		json.put("li", lineItemId);
		json.put("isEBDA", isEbda);
		json.put("is_ebda", isEbdaSecondary);
		json.put("bdTs", bdTimestamp);
		json.put("ord", order);
		if (!TextUtils.isEmpty(hbBidder)) {
			json.put("hbBidder", hbBidder);
			json.put("hbVendor", hbVendor);
			json.put("hbCid", hbCid);
			json.put("hbCpm", hbCpm);
			json.put("hbCurrency", hbCurrency);
		}

		if (parentAdSdk != null) {
			json.put("mt", parentAdSdk.getId());
			json.put("mv", resolveSdkVersion(parentAdSdk));
		}
		if (adSdk != null) {
			json.put("man", adSdk.getId());
			json.put("manv", resolveSdkVersion(adSdk));
		}
		if (adFormat != null) {
			json.put("adf", adFormat.getId());
		}
		if (parentAdFormat != null) {
			json.put("padf", parentAdFormat.getId());
		}
		if (adFormatConfig != null) {
			json.put("adfc", adFormatConfig.getConfigId());
		}
		json.put("sdkTestId", sdkTestId);
		json.put("sdkTestGroup", sdkTestGroup);
		json.put("sdkTestAgeInHours", sdkTestAgeInHours);
		json.put("sdkTestStartTimestamp", sdkTestStartTimestamp);
		json.put("sdkLastTimeRequest", sdkLastTimeRequest);

		return json;
	}

	/**
	 * Returns an empty object rather than null if toBaseJson throws.
	 */
	public JSONObject toSafeJson() {
		JSONObject json = new JSONObject();
		try {
			json = toBaseJson();
		} catch (JSONException e) {
			Logger2.log(e);
		}
		return json;
    }

	/**
	 * Minimal body with key, host, versions and A/B test data; it reads no ad-specific field.
	 */
	public JSONObject toInitJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("ua", userAgent);
			json.put("key", sdkKey);
			json.put("wrapper_type", "android-sdk");
			json.put("hostname", hostname);
			json.put("s_ver", "2.32.1");
			json.put("c_ver", clientVersion);
			json.put("sdkTestId", sdkTestId);
			json.put("sdkTestGroup", sdkTestGroup);
			json.put("sdkTestAgeInHours", sdkTestAgeInHours);
			json.put("sdkTestStartTimestamp", sdkTestStartTimestamp);
			json.put("sdkLastTimeRequest", sdkLastTimeRequest);
			json.put("abt_ver", 1);
		} catch (Exception e) {
			Logger2.log(e);
		}
		return json;
	}

	/**
	 * Starts from the time-limit event built with the timeout and keeps its time-limit eventType.
	 * It then replaces isSilent using the high-CPM rules, replaces eventValue with an object
	 * holding timeout, threshold, revenue and currency, and adds b=false and hc=true.
	 */
	public JSONObject toHighCpmJson(HighCpmIncidentInfo info) {
		JSONObject json = new JSONObject();
		try {
			json = toTimeLimitJson(info.getTimeout());
			if (parentAdFormat != null) {
				if (AdQualityRegistry.getInstance().getHighCpmRules().isApplicableFor(parentAdFormat)) {
					json.put("isSilent", ConfigHolder.getInstance().getAbTestConfig().isSilent());
				} else {
					json.put("isSilent", false);
				}
			}
			JSONObject eventValue = new JSONObject();
			eventValue.put("timeout", info.getTimeout());
			eventValue.put("highCpmThreshold", info.getHighCpmLimit());
			eventValue.put("revenue", info.getRevenue());
			eventValue.put("currency", info.getCurrency());
			json.put("eventValue", eventValue);
			json.put("b", false);
			json.put("hc", true);
		} catch (JSONException e) {
			Logger2.log(e);
		}
		return json;
    }
}
