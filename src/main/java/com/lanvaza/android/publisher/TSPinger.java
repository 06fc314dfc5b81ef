/*
 * Builds ad-server request URLs from listener-supplied parameters and device details, sends them
 * over one asynchronous HTTP client, and turns the JSON replies into active-app maps, SDK
 * configuration or ad instances for a single listener. The caller sets the listener first, since
 * the request* methods ask it for parameters and onSuccess and onFailure report back to it. Every
 * request goes through sendRequest with this object as the response handler, so each reply reaches
 * onSuccess, which picks the parse path by the reply's top-level keys. Beacons use the same client
 * but a separate plain handler, so their replies never reach the listener.
 */
package com.lanvaza.android.publisher;

import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Serves both as the sender and as the response handler for its own ad, configuration and
 * retargeting requests.
 */
public class TSPinger extends AsyncHttpResponseHandler {

	/* nested interfaces */
	interface TSPingerListener {
		// notifies listeners sdk config has been received
		void onPingerReceiveSdkConfig(TSConfigHelper.Config sdkConfig);

		// sends back the active apps map
		void onPingerReceiveActiveApps(Map<String, String> activeApps);

		// notifies listeners of response from request
		void onPingerReceiveAdInstance(TSAdInstance adInstance);

		// called when the request fails
		void onPingerFailure();

		/**
		 * Supplies the parameters for the next request; a null return makes each request* method
		 * send nothing.
		 */
		TSRequestParams onRequestParams();
	}

	/**
	 * Set through setPingerListener; the request* methods call it without a null check, so an
	 * unset listener ends in the catch block and no request is sent.
	 */
	private TSPingerListener mPingerListener;
	private Context mContext;
	private String mUserAgentString = null;
	/**
	 * Stays null if the constructor's try block fails, after which every post throws inside its
	 * own try and goes to TSUtils.handleException.
	 */
	private AsyncHttpClient mHttpClient;

	public TSPinger(Context context) {
		mContext = context;

		try {
			// A throwaway WebView is created only to read the platform user agent, which is set on
			// the client and also sent as the "ua" query parameter.
			mUserAgentString = new WebView(context).getSettings().getUserAgentString();
			mHttpClient = new AsyncHttpClient();
			mHttpClient.setUserAgent(mUserAgentString);
			// A fixed pool of one thread runs the client's requests one at a time, in the order
			// they were posted.
			mHttpClient.setThreadPool((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
		} catch (Exception e) {
			TSUtils.printDebugLog("Exception : " + e.toString());
		}
	}

	void setPingerListener(TSPingerListener pingerListener) {
		mPingerListener = pingerListener;
	}

	void sendBeacon(String beaconURL) {
		try {
			if (beaconURL == null)
				return;
			TSUtils.printDebugLog(Thread.currentThread().getId( ) + ": " + "Sending beacon: " + beaconURL);
			// Beacon replies and failures never reach the listener. The plain handler reads each
			// reply, so its connection returns to the client's pool; with a null handler it stays
			// taken, and once the pool is used up no further beacon leaves.
			mHttpClient.post(beaconURL, new AsyncHttpResponseHandler());
		} catch (Exception e) {
			TSUtils.handleException(e);
		}

	}

	/**
	 * Posting with this object as the handler routes the reply to onSuccess or onFailure below.
	 */
	void sendRequest(String adRequestUrl) {
		try {
			if (adRequestUrl == null)
				return;

			TSUtils.printDebugLog(Thread.currentThread().getId( ) + ": " + "Sending request: " + adRequestUrl);
			mHttpClient.post(adRequestUrl, this);
		} catch (Exception e) {
			TSUtils.handleException(e);
		}

	}

	/**
	 * Builds the retargeting URL from the same shared parameter set as ad and config requests; its
	 * reply is expected to carry "active_apps".
	 */
	void requestRetargetingMap() {
		try {
			TSUtils.printDebugLog("Sending retargeting map request.");

			TSRequestParams requestParams = mPingerListener.onRequestParams();

			if (requestParams == null) {
				return;
			}

			String requestUrlPrefix = TSConstants.serverRoot("https://ads.adserver.example") + "/ads/retargeting";

			String requestUrl = getRequestParamString(requestUrlPrefix, requestParams);

			sendRequest(requestUrl);

		} catch (Exception e) {
			TSUtils.handleException(e);
		}
	}

	/**
	 * The reply to this request is expected to carry "sdk_config", which onSuccess hands to
	 * parseSdkConfig.
	 */
	void requestConfiguration() {
		try {
			TSUtils.printDebugLog("Sending configuration request.");

			TSRequestParams requestParams = mPingerListener.onRequestParams();

			if (requestParams == null) {
				return;
			}

			String requestUrlPrefix = TSConstants.serverRoot("https://ads.adserver.example") + "/ads/config";

			String requestUrl = getRequestParamString(requestUrlPrefix, requestParams);

			sendRequest(requestUrl);

		} catch (Exception e) {
			TSUtils.handleException(e);
		}
	}


	/**
	 * Appends the request parameters and device details as query parameters after "?", with the
	 * timestamp in milliseconds since the epoch. The pair from getLatLongPair is read as
	 * (latitude, longitude): first goes to "lat" and second to "long".
	 */
	private String getRequestParamString(String requestUrlPrefix, TSRequestParams requestParams) {
		long timestamp = System.currentTimeMillis();

		Pair<Double, Double> latLongPair = TSUtils.getLatLongPair(mContext);

		TSUtils.RequestUrlConstructor requestBuilder = new TSUtils.RequestUrlConstructor(requestUrlPrefix + "?")
				.addParameter("size", requestParams.adSize)
				.addParameter("os", "android")
				.addParameter("user", TSUtils.getBase64UserString(mContext))
				.addParameter("timestamp", timestamp + "")
				.addParameter("locale", TSUtils.getLocale(mContext))
				.addParameter("osv", TSUtils.getAndroidVersion())
				.addParameter("ad_unit_id", requestParams.adUnitId)
				.addParameter("device", TSUtils.getDeviceType())
				.addParameter("ua", mUserAgentString)
				.addParameter("ip", TSUtils.getLocalIpAddress())
				.addParameter("conn", TSUtils.getInternetConnectionType(mContext))
				.addParameter("test", LanvaZaAds.getTestMode() ? "1" : "0")
				.addParameter("app_version", TSUtils.getAppVersion(mContext))
				.addParameter("sdk_version", "2.5.5")
				.addParameter("play_services_version", TSUtils.getGooglePlayServicesVersion())
				.addParameter("git", "08fe1f2b")
				.addParameter("screen_size", TSUtils.getScreenWidthAndHeight(mContext))
				.addParameter("api_level", Build.VERSION.SDK_INT + "")
				.addParameter("carrier", TSUtils.getCarrierName(mContext))
				.addParameter("long", latLongPair.second + "")
				.addParameter("lat", latLongPair.first + "")
				.addParameter("has_soft_keys", TSUtils.hasSoftKeys(mContext) ? "1" : "0")
				.addParameter("keywords", requestParams.keywordsString)
				.addParameter("campaign_id", requestParams.campaignId)
				.addParameter("stats", requestParams.statsPayload);

		return requestBuilder.toString();
	}

	/**
	 * Unlike the config and retargeting requests, an ad request also needs an ad unit id and is
	 * skipped without one.
	 */
	void requestAd() {
		try {
			TSRequestParams requestParams = mPingerListener.onRequestParams();

			if (requestParams == null || requestParams.adUnitId == null) {
				return;
			}

			String requestUrlPrefix = TSConstants.serverRoot("https://ads.adserver.example") + "/ads/ad";

			String requestUrl = getRequestParamString(requestUrlPrefix, requestParams);

			sendRequest(requestUrl);

		} catch (Exception e) {
			TSUtils.handleException(e);
		}
	}

	@Override
	public void onSuccess(String response) {
		try {

			TSUtils.printDebugLog("connectionReceivedData:" + Thread.currentThread().getId( ) + ": " + response);

			JsonParser parser = new JsonParser();
			JsonObject obj = parser.parse(response).getAsJsonObject();

			// Keys are checked in a fixed order, so a reply holding both "active_apps" and
			// "sdk_config" only yields the active apps; any object with neither key is treated as
			// an ad response.
			if (obj.has("active_apps")) {
				mPingerListener.onPingerReceiveActiveApps(parseActiveApps(obj));
			} else if(obj.has("sdk_config")) {
				mPingerListener.onPingerReceiveSdkConfig(parseSdkConfig(obj));
			} else {
				TSAdInstance adInstance = parseNonNullResponse(obj);

				// The null check guards only this branch; in the other two a missing listener
				// throws into the catch block, and onFailure then finds no listener to call.
				if (mPingerListener != null)
					mPingerListener.onPingerReceiveAdInstance(adInstance);
			}
		} catch (Exception e) {
			TSUtils.handleException(e);
			// A reply that is no JSON object is reported as a failure, so the listener is not left
			// waiting.
			onFailure(e);
		}
	}

	@Override
	public void onFailure(Throwable error) {
		try {
			if (mPingerListener != null) {
				mPingerListener.onPingerFailure();
			}
		} catch (Exception e) {
			TSUtils.handleException(e);
		}
	}

	/**
	 * Returns only the "active_apps" sub-object converted by Gson into a map; a missing key, or a
	 * value that is not an object, gives null.
	 */
	static Map<String, String> parseActiveApps(JsonObject obj) {
		if (obj == null)
			return null;

		try {
			JsonObject activeApps = obj.getAsJsonObject("active_apps");

			return new Gson().fromJson(activeApps, Map.class);
		} catch (Exception e) {
			TSUtils.handleException(e);
			return null;
		}
	}

	/**
	 * Builds a new Config where each missing key keeps the value of the config currently held by
	 * TSConfigHelper, so a reply of {"sdk_config":{"max_stats_map":50}} changes only
	 * maxStatsMapLength. A failure anywhere returns null, which is still passed to the listener.
	 */
	static TSConfigHelper.Config parseSdkConfig(JsonObject json) {
		if (json == null)
			return null;

		try {
			TSConfigHelper.Config newConfig = new TSConfigHelper.Config();
			TSConfigHelper.Config oldConfig = TSConfigHelper.getConfig();

			Gson gson = new Gson();

			JsonObject content = json.getAsJsonObject("sdk_config");
			newConfig.linkResolveTimeout = TSUtils.getIntegerWithDefault(gson, content, null,
					"link_resolve_timeout", oldConfig.linkResolveTimeout);
			newConfig.maxStatsMapLength = TSUtils.getIntegerWithDefault(gson, content, null,
					"max_stats_map", oldConfig.maxStatsMapLength);
			newConfig.retargetingInterval = TSUtils.getIntegerWithDefault(gson, content, null,
					"retargeting_interval", oldConfig.retargetingInterval);
			newConfig.stackTraceLines = TSUtils.getIntegerWithDefault(gson, content, null,
					"show_stack_trace", oldConfig.stackTraceLines);
			// The boolean travels as an integer: the old value is turned into 1 or 0 for the
			// default, and only a result of exactly 1 means true.
			newConfig.logException = TSUtils.getIntegerWithDefault(gson, content, null,
					"log_exception", (oldConfig.logException) ? 1 : 0) == 1;

			return newConfig;
		} catch (Exception e) {
			TSUtils.handleException(e);
			return null;
		}
	}

	/**
	 * Fills an ad instance from the reply; any exception stops parsing but still returns the
	 * instance with whatever fields were set before it. Top-level defaults are preload true,
	 * loading timeout 10, refresh interval 60, width and height 0, and expiry Long.MAX_VALUE.
	 */
	static TSAdInstance parseNonNullResponse(JsonObject obj) {
		if (obj == null) {
			return null;
		}

		TSAdInstance adInstance = new TSAdInstance();

		try {
			Gson gson = new Gson();

			// Read first, so a reply without a "status" object fails here and returns an instance
			// with nothing parsed.
			JsonObject status = obj.getAsJsonObject("status");
			String value = gson.fromJson(status.getAsJsonPrimitive("value"), String.class);

			adInstance.id = gson.fromJson(obj.getAsJsonPrimitive("id"), String.class);
			adInstance.fallBackUrl = gson.fromJson(obj.getAsJsonPrimitive("fall_back_url"), String.class);
			adInstance.expireTime = TSUtils.getLongWithDefault(gson, obj, null,
					"expire_time", Long.MAX_VALUE);

			// get the adapter name and any adapter data
			adInstance.adapterClassName = gson.fromJson(obj.getAsJsonPrimitive("adapter_name"), String.class);
			adInstance.adapterInfo = gson.fromJson(obj.getAsJsonObject("adapter_data"), HashMap.class);
			adInstance.preload = TSUtils.getBooleanWithDefault(gson, obj, null,
					"preload", true);
			adInstance.loadingTimeOut = TSUtils.getIntegerWithDefault(gson, obj, null,
					"loading_timeout", 10);

			// Guarantees a non-null adapter map for callers when "adapter_data" is absent.
			if (adInstance.adapterInfo == null)
			    adInstance.adapterInfo = Collections.emptyMap();

			adInstance.refreshInterval = TSUtils.getIntegerWithDefault(gson, obj, null,
					"next_request_in_seconds", 60);

			adInstance.width = TSUtils.getIntegerWithDefault(gson, obj, null, "width", 0);
			adInstance.height = TSUtils.getIntegerWithDefault(gson, obj, null, "height", 0);

			// Ad units are parsed only when the status value is exactly "ok"; any other status
			// returns an instance with no units.
			if ("ok".equals(value)) {
				JsonArray adUnits = obj.getAsJsonArray("ad_units");

				if (adUnits != null) {
					for (int i = 0; i < adUnits.size(); i++) {
						TSAdUnit adUnit = new TSAdUnit();

						// A non-object entry throws here, ending the loop; units already added
						// stay in the instance.
						JsonObject oneAd = (JsonObject) adUnits.get(i);
						String html = gson.fromJson(oneAd.getAsJsonPrimitive("html_vertical"), String.class);
						String impressionUrl = gson.fromJson(oneAd.getAsJsonPrimitive("imp_url"), String.class);
						String clickUrl = gson.fromJson(oneAd.getAsJsonPrimitive("click_url"), String.class);
						String ctaTextColorString = TSUtils.getStringWithDefault(gson, oneAd, obj, "cta_text_color",
								"#009ACD");
						boolean showToolBar = TSUtils.getBooleanWithDefault(gson, oneAd, obj, "show_tool_bar", false);
						String advertiserApp = TSUtils.getStringWithDefault(gson, oneAd, obj, "adv_app", null);
						String finalUrl = TSUtils.getStringWithDefault(gson, oneAd, obj, "final_url", null);
						String fullIntentAction = TSUtils.getStringWithDefault(gson, oneAd, obj, "full_intent_action",
								"android.intent.action.VIEW");
						String targetingExpr = TSUtils.getStringWithDefault(gson, oneAd, obj, "targeting_expr", "");
						String baseUrl = TSUtils.getStringWithDefault(gson, oneAd, obj, "base_url", "http://www.adserver.example");
						String packageName = TSUtils.getStringWithDefault(gson, oneAd, obj, "package_name", null);
						String callToActionText = TSUtils.getStringWithDefault(gson, oneAd, obj, "call_to_action",
								"Learn More");
						boolean muted = TSUtils.getBooleanWithDefault(gson, oneAd, obj, "mute", true);

						// Close button and native config explicitly prefer the unit's own object
						// over the reply's top-level one; the other per-unit lookups pass both the
						// unit and the whole reply to the TSUtils helpers.
						JsonObject closeButton = oneAd.has("close_button") ? oneAd.getAsJsonObject("close_button") :
								obj.getAsJsonObject("close_button");

						int ch = TSUtils.getIntegerWithDefault(gson, closeButton, null, "height", 40);
						int cw = TSUtils.getIntegerWithDefault(gson, closeButton, null, "width", 40);

						int cwt = TSUtils.getIntegerWithDefault(gson, closeButton, null, "wait_time", 0);
						int cxp = TSUtils.getIntegerWithDefault(gson, closeButton, null, "x", -9999);
						int cyp = TSUtils.getIntegerWithDefault(gson, closeButton, null, "y", -9999);
						String closeButtonUrl = TSUtils.getStringWithDefault(gson, closeButton, null,
								"image_url", "");

						TSCloseButtonAttributes closeButtonAttributes = new TSCloseButtonAttributes(cw, ch, cwt,
								cxp, cyp, closeButtonUrl);

						String vast = TSUtils.getStringWithDefault(gson, oneAd, obj, "vast", null);
						// The parsed VAST unit replaces the fresh one before any other field is
						// assigned, so the assignments below land on it; moving this step later
						// would discard them.
						if (vast != null)
							adUnit = TSVastParser.parseVast(vast);

						// extract native ad data if it's available
						JsonObject nativeConfig = oneAd.has("native_config") ? oneAd.getAsJsonObject("native_config") :
								obj.getAsJsonObject("native_config");
						if (nativeConfig != null && nativeConfig.has("elements")) {
							JsonObject elements = nativeConfig.getAsJsonObject("elements");

							TSNativeAdData nativeAdData = new TSNativeAdData();

							nativeAdData.mImage = gson.fromJson(elements.getAsJsonPrimitive("image_url"), String.class);
							nativeAdData.mText = gson.fromJson(elements.getAsJsonPrimitive("text"), String.class);
							nativeAdData.mTitle = gson.fromJson(elements.getAsJsonPrimitive("title"), String.class);
							nativeAdData.mIcon = gson.fromJson(elements.getAsJsonPrimitive("icon_image_url"), String.class);
							nativeAdData.mCtaText = gson.fromJson(elements.getAsJsonPrimitive("cta_text"), String.class);
							nativeAdData.mSponsorName = gson.fromJson(elements.getAsJsonPrimitive("sponsor_name"), String.class);

							Double rating = gson.fromJson(elements.getAsJsonPrimitive("star_rating"), Double.class);
							// A present rating is clamped into the range MIN_STAR_RATING to
							// MAX_STAR_RATING, while a missing one stays null.
							if (rating != null) {
								// sanitize the star rating value
								if (rating < TSConstants.MIN_STAR_RATING)
									rating = TSConstants.MIN_STAR_RATING;
								else if (rating > TSConstants.MAX_STAR_RATING)
									rating = TSConstants.MAX_STAR_RATING;
							}

							nativeAdData.mStarRating = rating;

							adUnit.nativeAdData = nativeAdData;
						}

						// Records the unit's position in the "ad_units" array, since units that
						// fail to parse do not reach the list.
						adUnit.origIndex = i;
						adUnit.lanvaZaImpressionUrl = impressionUrl;
						adUnit.lanvaZaClickUrl = clickUrl;
						adUnit.html = html;
						adUnit.ctaTextColorString = ctaTextColorString;
						adUnit.showToolBar = showToolBar;
						adUnit.advertiserApp = advertiserApp;
						adUnit.finalUrl = finalUrl;
						adUnit.fullIntentAction = fullIntentAction;
						adUnit.callToActionText = callToActionText;
						adUnit.muted = muted;
						adUnit.closeButtonAttributes = closeButtonAttributes;

						// Each parsed unit starts with no impression recorded, including one built
						// by the VAST parser.
						adUnit.impressionSent = false;

						adUnit.packageName = packageName;
						adUnit.targetingExpr = targetingExpr;
						adUnit.baseUrl = baseUrl;

						adInstance.adUnits.add(adUnit);
					}
				}
			}

		} catch (Exception e) {
			TSUtils.handleException(e);
		}

		// Returned even after a caught exception, so onSuccess passes a partly filled instance to
		// the listener rather than reporting a failure.
		return adInstance;
	}
}
