/*
 * Two integration tests. The first checks that MRAID native-feature URLs each start the matching
 * intent or download. The second drives the Unity bridge, which refers to keyword maps, banners
 * and interstitials by int ids and reports callbacks by printing UnitySendMessage lines to
 * System.out. That output is captured here so its contents can be checked.
 */
package com.lanvaza.android.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.lanvaza.example.PageHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class MraidAndUnityTest extends SdkTestBase {

    @Test
    public void mraidNativeFeatureRequestsStartTheirIntents() throws Exception {
        LanvaZaAdView adView = new LanvaZaAdView(activity, "b");
        activity.setContentView(adView);
        WebView page = load(adView, ad("TSMRAIDExtBanner", "", ", \"html_vertical\": \"<p>\""));
        // Each native-feature URL must be consumed by the client, so shouldOverrideUrlLoading
        // returns true for all six.
        for (String request : new String[] {"tel:555", "sms:556", "mraid://playVideo?url=https%3A%2F%2Fv.example%2Fv.mp4",
                "mraid://open?url=https%3A%2F%2Fadvertiser.example", "mraid://createCalendarEvent?eventJSON="
                + Uri.encode("{\"description\": \"Sale\", \"start\": \"2027-01-02T10:00:00Z\"}"),
                "mraid://storePicture?url=https%3A%2F%2Fi.example%2Fp.png"})
            assertTrue(client(page).shouldOverrideUrlLoading(page, request));

        List<String> started = new ArrayList<>();
        // Started intents come back newest first, so inserting each one at the front restores
        // request order.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            started.add(0, intent.getAction() + " " + intent.getData() + " " + intent.getType());
        assertEquals(List.of("android.intent.action.DIAL tel:555 null", "android.intent.action.SENDTO sms:556 null",
                "android.intent.action.VIEW https://v.example/v.mp4 video/*",
                "android.intent.action.VIEW https://advertiser.example null",
                "android.intent.action.INSERT " + CalendarContract.Events.CONTENT_URI + " null"), started);
        // storePicture starts no activity; it enqueues one DownloadManager request instead.
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void unityScriptDrivesAdsByIdAndHearsCallbacks() throws Exception {
        serve("ub", ad("TSJSBanner", "", BannerTest.JS));
        serve("ui", ad("TSJSInterstitial", "", BannerTest.JS));
        // System.out is swapped out to capture the bridge's printed callbacks, and the finally
        // block restores it even if a step throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The bridge hosts its ads in UnityPlayer.currentActivity, so it must be set before
            // any init call.
            UnityPlayer.currentActivity = activity;
            TSUnityBridge unity = TSUnityBridge.getInstance();
            int builder = unity.newKeywordMapBuilder();
            // Gender 1 reads back as FEMALE, and the map's string form is the keywords value sent
            // with the interstitial's request.
            unity.keywordMapBuilderSetGender(builder, 1);
            unity.keywordMapBuilderSetValueForKey(builder, "puzzle", "genre");
            int map = unity.newKeywordMap(builder);
            assertEquals("gender:FEMALE,genre:puzzle", unity.keywordMapToString(map));

            // Test mode adds test=1 to ad requests, and trackForAdUnitId sends the /ads/ping
            // request.
            unity.setTestMode();
            unity.trackForAdUnitId("ub");
            unity.adViewLoadAd(unity.initAdView(1, "ub"));
            int interstitial = unity.initInterstitial("ui", false, map);
            unity.interstitialRequestAd(interstitial);
            idleUntil(() -> PageHost.finishPageLoads() != null && unity.interstitialIsReady(interstitial)
                    && printed.toString().contains("onAdViewLoaded"));
            unity.interstitialShowAd(interstitial);
            idleFor(0);

            // From Unity's thread each call waits for the UI thread: a destruct right after an
            // init, then a second destruct and a show of the same id.
            Thread script = new Thread(() -> {
                // Destroying "ud" right after its init must keep it from ever requesting an ad,
                // which the last assertion checks.
                unity.destructInterstitial(unity.initInterstitial("ud"));
                unity.destructInterstitial(interstitial);
                unity.destructInterstitial(interstitial);
                unity.interstitialShowAd(interstitial);
            });
            script.start();
            script.join();
            settle();
        } finally {
            System.setOut(out);
        }
        String callbacks = printed.toString();
        for (String callback : new String[] {"onAdViewLoaded", "onInterstitialLoaded", "onInterstitialShown"})
            assertTrue(callbacks, callbacks.contains("UnitySendMessage(LanvaZa, " + callback + ", 0)"));
        // The "ui" request carries the keyword map and the test flag, decoded through parameter().
        String request = requests("/ads/ad", 2).stream().filter(line -> line.contains("ad_unit_id=ui")).findFirst().get();
        assertEquals("gender:FEMALE,genre:puzzle", parameter(request, "keywords"));
        assertEquals("1", parameter(request, "test"));
        requests("/ads/ping", 1);
        assertTrue(requestsTo("/ads/ad").stream().noneMatch(line -> line.contains("ad_unit_id=ud")));
    }
}
