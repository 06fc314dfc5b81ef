/*
 * Tests how the SDK sends targeting keywords, stores and applies the server's SDK config, reports
 * install tracking and debug switches, and builds the base64 JSON stats that go out with ad
 * requests. Each test drives the public classes and checks the outcome through query parameters
 * recorded by the test server, shared preferences or decoded stats payloads. The stats tests read
 * the stats map the SDK keeps per ad unit id, so which requests carry which clicks, errors and
 * exceptions depends on the order of calls.
 */
package com.lanvaza.android.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsAndStatsTest extends SdkTestBase {

    /**
     * Stats payloads travel base64-encoded, so this decodes the text first and then parses it as
     * one JSON object.
     */
    static JsonObject stats(String payload) {
        return JsonParser.parseString(new String(Base64.decode(payload, Base64.DEFAULT))).getAsJsonObject();
    }

    @Test
    public void keywordMapIsSentAsKeywords() throws Exception {
        Location location = new Location("gps");
        // The first argument of setValueForKey is the value and the second the key, which gives
        // "interest:sports"; the birthday is sent as epoch milliseconds, so 86400000 is one day
        // after the epoch.
        TSKeywordMap map = new TSKeywordMap.Builder().setGender(TSKeywordMap.Gender.MALE).setBirthday(new Date(86400000L))
                .setLocation(location).setValueForKey("sports", "interest").build();
        new LanvaZaInterstitial(activity, "k", false, map).requestAd();
        // Expected order is gender, birthday, location, then custom pairs, with the location's
        // text URL-encoded as UTF-8.
        assertEquals("gender:MALE,birthday:86400000,location:" + URLEncoder.encode(location.toString(), "UTF-8")
                + ",interest:sports",
                parameter(requests("/ads/ad", 1).get(0), "keywords"));
    }

    @Test
    public void customKeywordsAreEncodedSoTheyCannotSplitTheList() {
        // Key "a b" and value "c:d,e" are form-encoded, so the space becomes + and the colon and
        // comma become %3A and %2C, which keeps the ':' and ',' separators of the list
        // unambiguous.
        assertEquals("a+b:c%3Ad%2Ce", new TSKeywordMap.Builder().setValueForKey("c:d,e", "a b").build().toString());
        assertEquals("", TSKeywordMap.EMPTY_TS_KEYWORD_MAP.toString());
    }

    @Test
    public void sdkConfigIsFetchedKeptAndUsed() throws Exception {
        write("config.json", "{\"sdk_config\": {\"link_resolve_timeout\": 7, \"max_stats_map\": 500, "
                + "\"retargeting_interval\": 60, \"show_stack_trace\": 2, \"log_exception\": 0}}");
        new LanvaZaAdView(activity, "b");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        idleUntil(() -> prefs.getInt("link_resolve_timeout", 0) == 7);
        // The server sent 60, but the stored interval is expected to be 300.
        assertEquals(300, prefs.getInt("retargeting_interval", 0));
        TSConfigHelper.Config config = TSConfigHelper.getConfig();
        // The parsed config carries the stored numbers, including the 300 rather than the served
        // 60, and log_exception 0 reads as false.
        assertEquals(List.of(7, 500, 300, 2), List.of(config.linkResolveTimeout, config.maxStatsMapLength,
                config.retargetingInterval, config.stackTraceLines));
        assertFalse(config.logException);

        // Clearing the log first means the check below only sees what handleException writes.
        ShadowLog.clear();
        TSStatsMap.newStatsMap("s");
        TSUtils.handleException(new Exception("boom"), "s");
        String exception = stats(TSStatsMap.getPayload("s")).getAsJsonArray("exceptions").get(0).getAsString();
        // With show_stack_trace set to 2, splitting on "\n\tat " gives the message line plus
        // exactly two frames, so 3 pieces.
        assertEquals(3, exception.split("\n\tat ").length);
        assertTrue(ShadowLog.getLogsForTag("LanvaZa").isEmpty());
    }

    @Test
    public void configPreferencesAreWrittenOnlyOnChangeAndMissingKeysKeepOldValues() {
        TSConfigHelper helper = TSConfigHelper.getInstance(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putInt("max_stats_map", 1).commit();
        // A default Config is expected to leave the stored 1 alone rather than overwrite it.
        helper.onPingerReceiveSdkConfig(new TSConfigHelper.Config());
        assertEquals(1, prefs.getInt("max_stats_map", 0));

        TSConfigHelper.Config partial = TSPinger.parseSdkConfig(JsonParser.parseString(
                "{\"sdk_config\": {\"max_stats_map\": 10}}").getAsJsonObject());
        // Keys absent from the JSON fall back to the class constants, and only max_stats_map takes
        // the served 10.
        assertEquals(List.of(TSConfigHelper.LINK_RESOLVER_TIMEOUT, 10, TSConfigHelper.RETARGETING_INTERVAL),
                List.of(partial.linkResolveTimeout, partial.maxStatsMapLength, partial.retargetingInterval));
        helper.onPingerReceiveSdkConfig(partial);
        assertEquals(10, prefs.getInt("max_stats_map", 0));
    }

    @Test
    public void installTrackingPingsUntilAcknowledged() throws Exception {
        LanvaZaAds.trackForAdUnitId(activity, "t");
        assertEquals("t", parameter(requests("/ads/ping", 1).get(0), "ad_unit_id"));
        // The second call below is only meaningful once the acknowledgement flag is stored, so the
        // test waits for it first.
        idleUntil(() -> TSUtils.getTSSharedPreferences(activity).getBoolean("TSAdsTrackingSent", false));
        LanvaZaAds.trackForAdUnitId(activity, "t");
        settle();
        // A single ping in total shows that the acknowledged install is not reported again.
        assertEquals(1, requestsTo("/ads/ping").size());
    }

    @Test
    public void globalSwitchesReachRequestsAndTheLog() throws Exception {
        LanvaZaAds.setTestMode();
        LanvaZaAds.setShowDebugLog();
        LanvaZaAds.setSaveDebugLog();
        // The debug flags are static fields on TSUtils, so the finally block turns them off again
        // to keep them from leaking into later tests.
        try {
            new LanvaZaInterstitial(activity, "g", false).requestAd();
            assertEquals("1", parameter(requests("/ads/ad", 1).get(0), "test"));
            List<String> saved = new ArrayList<>();
            LanvaZaAds.getDebugLog().forEach(entry -> saved.add(entry.message));
            // The saved debug log and logcat under the "LanvaZa" tag are both expected to hold the
            // full request URL.
            assertTrue(saved.stream().anyMatch(line -> line.contains("Sending request: " + server.root() + "/ads/ad?")));
            assertTrue(ShadowLog.getLogsForTag("LanvaZa").stream().anyMatch(log -> log.msg.contains("/ads/ad?")));
            assertEquals("2.5.4", LanvaZaAds.getSDKVersion());
        } finally {
            TSUtils.showDebugLog = false;
            TSUtils.saveDebugLog = false;
        }
    }

    @Test
    public void anAdInstancesClicksAndErrorsGoWithTheNextRequest() throws Exception {
        LanvaZaAdView adView = new LanvaZaAdView(activity, "b");
        activity.setContentView(adView);
        WebView page = load(adView, ad("TSJSBanner", "", ", \"html_vertical\": \"<p>\""));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
        client(page).shouldOverrideUrlLoading(page, "ts://failLoad");
        adView.loadAd();
        // These stats ride on the second ad request, not the first, and carry the instance id
        // "TSJSBanner-1".
        JsonObject stats = stats(parameter(requests("/ads/ad", 2).get(1), "stats"));
        assertEquals(JsonParser.parseString("{\"id\": \"TSJSBanner-1\", \"errs\": [\"EXTERNAL_AD_NETWORK_FAIL\"], "
                + "\"clicks\": [[0, 10, 20]]}"), stats);
    }

    @Test
    public void oversizedStatsDropClicksThenErrsThenExceptions() {
        TSConfigHelper.Config config = new TSConfigHelper.Config();
        config.maxStatsMapLength = 200;
        // The 200-character limit reaches TSStatsMap through the config helper, so it must be set
        // before the map is built.
        TSConfigHelper.getInstance(activity).onPingerReceiveSdkConfig(config);
        TSStatsMap.newStatsMap("s");
        TSStatsMap.addException("s", "e");
        for (int i = 0; i < 30; i++) {
            TSStatsMap.addError("s", TSErrorCode.NO_VALID_AD);
            TSStatsMap.addClick("s", 0, i, i);
        }
        JsonObject stats = stats(TSStatsMap.getPayload("s"));
        // One exception with 30 errors and 30 clicks exceeds 200 characters, so clicks are dropped
        // first and then errors, and "drop" lists them in that order while the exception stays.
        assertEquals(JsonParser.parseString("{\"id\": \"s\", \"exceptions\": [\"e\"], \"drop\": [\"clicks\", \"errs\"]}"),
                stats);
    }
}
