/*
 * Sends a tracking ping for an ad unit and records in shared preferences when the server
 * acknowledges it. sendTrackingLink stores the ad unit id and starts an advertising ID update with
 * this object as listener. When that completes, onFetchAdvertisingIdCompleted builds the request
 * URL from device, app and location details and posts it, with this object also acting as the
 * response handler. onSuccess sets the stored flag only for the exact expected reply, while
 * onFailure only logs.
 */
package com.lanvaza.android.publisher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * This class sends a ping with tracking info to LanvaZa's
 * servers and records when it has been acknowledged
 */

public class TSTrackingPinger extends AsyncHttpResponseHandler implements TSUtils.AdvertisingIdTaskListener {

    private Context mContext;
    private String mUserAgentString;
    private AsyncHttpClient mHttpClient;
    private String mAdUnitId;

    public TSTrackingPinger(Context context) {
        mContext = context;

        // A WebView is built only to read its user agent string, which is sent both as the HTTP
        // user agent and as the "ua" parameter.
        mUserAgentString = (new WebView(context)).getSettings().getUserAgentString();

        mHttpClient = new AsyncHttpClient();
        mHttpClient.setUserAgent(mUserAgentString);
    }

    void sendTrackingLink(String adUnitId) {
        // The id is read later in the advertising ID callback, so a second call before that
        // callback fires makes the ping use the newer id.
        mAdUnitId = adUnitId;
        TSUtils.updateAdvertisingId(mContext, this);
    }

    /**
     * AsyncHttpResponseHandler methods
     */

    @Override
    public void onSuccess(String s) {
        try {
            TSUtils.printDebugLog("Tracking ping response: " + s);
            // Only a reply that is exactly {"OK"} after trimming counts as an acknowledgement; any
            // other body leaves the flag unset.
            if (s != null && s.trim().equals("{\"OK\"}")) {

                TSUtils.printDebugLog("Tracking link received successfully. Setting trackingSent boolean to true");

                SharedPreferences settings = TSUtils.getTSSharedPreferences(mContext);
                SharedPreferences.Editor settingsEditor = settings.edit();

                // save the fact that a tracking ping has been sent
                settingsEditor.putBoolean("TSAdsTrackingSent", true);
                // commit writes synchronously and reports success, but its result is not checked
                // here.
                settingsEditor.commit();
            }
        } catch (Exception e) {
            TSUtils.handleException(e);
        }

    }

    @Override
    public void onFailure(Throwable throwable) {
        try {
            // A failed ping is only logged, so the "TSAdsTrackingSent" flag keeps whatever value
            // it had.
            TSUtils.printDebugLog("Failed to send tracking ping");
        } catch (Exception e) {
            TSUtils.handleException(e);
        }
    }

    /**
     * Called once the advertising ID fetch has completed; sends the tracking ping
     */

    @Override
    public void onFetchAdvertisingIdCompleted() {

        try {
            // Milliseconds since the epoch, sent as the "timestamp" parameter.
            long timestamp           = System.currentTimeMillis();
            // The pair's first value goes out as "lat" and its second as "long".
            Pair<Double, Double> loc = TSUtils.getLatLongPair(mContext);

            /* Construct the tracking ping URL */
            String payloadURL = (new TSUtils.RequestUrlConstructor(TSConstants.serverRoot("https://notify.lanvaza.com") + "/ads/ping?"))
                            .addParameter("ad_unit_id", mAdUnitId)
                            .addParameter("os", "Android")
                            .addParameter("user", TSUtils.getBase64UserString(mContext))
                            .addParameter("timestamp", timestamp + "")
                            .addParameter("locale", TSUtils.getLocale(mContext))
                            .addParameter("osv", TSUtils.getAndroidVersion())
                            .addParameter("ua", mUserAgentString)
                            .addParameter("ip", TSUtils.getLocalIpAddress())
                            .addParameter("conn", TSUtils.getInternetConnectionType(mContext))
                            .addParameter("app_version", TSUtils.getAppVersion(mContext))
                            .addParameter("sdk_version", "2.5.4")
                            .addParameter("play_services_version", TSUtils.getGooglePlayServicesVersion())
                            .addParameter("git", "a6213d58")
                            .addParameter("screen_size", TSUtils.getScreenWidthAndHeight(mContext))
                            .addParameter("api_level", Build.VERSION.SDK_INT + "")
                            .addParameter("carrier", TSUtils.getCarrierName(mContext))
                            .addParameter("long", loc.second + "")
                            .addParameter("lat", loc.first + "")
                            .addParameter("has_soft_keys", TSUtils.hasSoftKeys(mContext) ? "1" : "0")
                            .addParameter("device_type", TSUtils.getDeviceType())
                            .addParameter("lang", TSUtils.getLanguage())
                            .addParameter("country", TSUtils.getCountry(mContext))
                            .addParameter("event", "")
                            .addParameter("event_data", "")
                            .toString();

            TSUtils.printDebugLog("Sending tracking link:" + payloadURL);
            // All fields travel in the URL query string, and the reply comes back to onSuccess or
            // onFailure on this object.
            mHttpClient.post(payloadURL, this);
        } catch (Exception e) {
            TSUtils.handleException(e);
        }
    }

}
