/*
 * Tests the video interstitials end to end: a VAST ad is loaded from the test server, shown, and
 * driven through its player, buttons and tracking beacons, with the listener events checked in
 * order. The player is a Robolectric shadow, so each test fires prepare and completion by hand and
 * moves time with seekTo and idling. Beacon counts accumulate across one test, so each expected
 * count includes earlier hits. The final tests check the VAST parser and the 10 MiB file cache
 * directly.
 */
package com.lanvaza.android.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

public class VideoTest extends SdkTestBase {

    /**
     * Every event here gets its own /track/<event> URL in vast(), so each beacon can be counted
     * separately.
     */
    static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "mute",
            "unmute", "close"};

    /**
     * Builds a VAST 2.0 document with a 10-second linear creative, one impression, a
     * click-through, click tracking and the given media file, with ${server} placeholders in its
     * URLs.
     */
    static String vast(String mediaFile) {
        StringBuilder tracking = new StringBuilder();
        for (String event : EVENTS)
            tracking.append("<Tracking event='").append(event).append("'>${server}/track/").append(event).append("</Tracking>");
        return "<VAST version='2.0'><Ad><InLine><Impression>${server}/track/impression</Impression><Creatives><Creative>"
                + "<Linear><Duration>00:00:10</Duration><TrackingEvents>" + tracking + "</TrackingEvents><VideoClicks>"
                + "<ClickThrough>https://advertiser.example/app</ClickThrough><ClickTracking>${server}/track/clickTracking"
                + "</ClickTracking></VideoClicks><MediaFiles><MediaFile>${server}/media/" + mediaFile
                + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    @Test
    public void vastVideoPlaysWithItsControlsAndTracking() throws Exception {
        write("media/v.mp4", "video");
        // A close-button wait_time of 3 keeps Close hidden until three seconds have passed.
        LanvaZaInterstitial ad = loaded("v", ad("TSVastInterstitial", ", \"close_button\": {\"wait_time\": 3}",
                ", \"vast\": \"" + vast("v.mp4") + "\""));
        requests("/media/v.mp4", 1);
        Activity screen = show(ad);
        View decor = screen.getWindow().getDecorView();
        VideoView video = find(decor, VideoView.class, null);
        ShadowVideoView player = shadowOf(video);
        // A file: URI means the player is given the downloaded copy, not the /media URL.
        assertTrue(player.getVideoURIString().startsWith("file:"));
        requests("/track/impression", 1);
        assertEquals(View.INVISIBLE, button(screen, "Close").getVisibility());

        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        // Seeking to 10000 ms reaches the full 10 s duration, so start and all three quartile
        // beacons are expected once each.
        video.seekTo(10000);
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile"})
            requests("/track/" + event, 1);
        idleFor(3);
        assertEquals(View.VISIBLE, button(screen, "Close").getVisibility());
        // After three idle seconds the time label is expected to read 00:07 and the progress bar
        // to be full.
        assertNotNull(find(decor, TextView.class, "00:07"));
        assertEquals(100, find(decor, ProgressBar.class, null).getProgress());

        // The button is labelled with the current state, so tapping "Muted" sends unmute and
        // tapping "Sound" sends mute.
        button(screen, "Muted").performClick();
        requests("/track/unmute", 1);
        button(screen, "Sound").performClick();
        requests("/track/mute", 1);

        player.getOnCompletionListener().onCompletion(null);
        requests("/track/complete", 1);
        idleUntil(() -> events.contains("video completed"));
        // Two replays: the first ends a little short of the advertised 10 s, the second at its end.
        video.seekTo(9900);
        button(screen, "Replay").performClick();
        player.getOnCompletionListener().onCompletion(null);
        // The count of 2 includes the first play, so the replay crossed the third quartile once
        // more.
        requests("/track/thirdQuartile", 2);
        settle();
        video.seekTo(10000);
        button(screen, "Replay").performClick();
        // The second replay is left playing and never completes, so only two "video completed"
        // events appear below.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        requests("/track/thirdQuartile", 3);
        assertNotNull(find(decor, TextView.class, "00:10"));

        button(screen, "Learn More").performClick();
        // Learn More fires both the SDK's click beacon and the VAST click-tracking URL before the
        // link is opened.
        requests("/beacon/click", 1);
        requests("/track/clickTracking", 1);
        idleFor(TSConfigHelper.LINK_RESOLVER_TIMEOUT);
        IntentForResult link = shadowOf(screen).getNextStartedActivityForResult();
        // The extra key is spelled "broswerUrlParcel" as the code uses it.
        assertEquals("https://advertiser.example/app", link.intent.getStringExtra("broswerUrlParcel"));
        // The ad stays open while the browser runs and only finishes once RESULT_OK comes back,
        // which also sends the close beacon.
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(link.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        requests("/track/close", 1);
        idleUntil(() -> events.contains("dismissed"));
        assertEquals(List.of("loaded", "shown", "video completed", "video completed", "dismissed"), events);
        ad.destroy();
    }

    @Test
    public void closingBeforeTheEndReportsTheVideoSkipped() throws Exception {
        write("media/s.mp4", "video");
        LanvaZaInterstitial ad = loaded("s", ad("TSVastInterstitial", "", ", \"vast\": \"" + vast("s.mp4") + "\""));
        Activity screen = show(ad);
        View decor = screen.getWindow().getDecorView();
        shadowOf(find(decor, VideoView.class, null)).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
        // Closing before completion reports "video skipped" in place of "video completed".
        button(screen, "Close").performClick();
        idleFor(1);
        assertNotNull(find(decor, TextView.class, "00:10")); // the countdown stopped with the ad
        idleUntil(() -> events.contains("dismissed"));
        assertEquals(List.of("loaded", "shown", "video skipped", "dismissed"), events);
    }

    @Test
    public void clickVideoShowsTheHtmlWithTheCachedImage() throws Exception {
        write("media/c.mp4", "video");
        write("media/poster.png", "image");
        LanvaZaInterstitial ad = loaded("cv", ad("TSClickVideoInterstitial", "", ", \"vast\": \"" + vast("c.mp4")
                + "\", \"html_vertical\": \"<a href=https://x.example><img src='${server}/media/poster.png'></a>\""));
        requests("/media/c.mp4", 1);
        requests("/media/poster.png", 1);
        Activity screen = show(ad);
        assertTrue(screen instanceof TSClickVideoActivity);
        String html = shadowOf(find(screen.getWindow().getDecorView(), WebView.class, null)).getLastLoadDataWithBaseURL().data;
        // The poster URL in the HTML is expected to be rewritten to a file: URL of the cached
        // image.
        assertTrue(html, html.matches("<a href=https://x.example><img src='file:/.*'></a>"));
    }

    @Test
    public void vastParserGroupsTrackingEventsAndReadsDurations() {
        TSAdUnit unit = TSVastParser.parseVast("<VAST><Ad><InLine><Impression>i1</Impression><Impression>i2</Impression>"
                + "<Duration>00:01:30.5</Duration><Tracking event='start'>s1</Tracking><Tracking event='close'>c1</Tracking>"
                + "<Tracking event='start'>s2</Tracking><MediaFile>m</MediaFile></InLine></Ad></VAST>");
        assertEquals(List.of("i1", "i2"), unit.impressionUrls);
        // 00:01:30.5 reads as 0 h, 1 min and 30.5 s, which is 60 + 30.5 = 90.5 seconds.
        assertEquals(90.5f, unit.durationInSeconds, 0);
        // Tracking URLs are grouped by their event attribute, in document order.
        assertEquals(List.of("s1", "s2"), unit.trackingEvents.get("start"));
        assertEquals(List.of("c1"), unit.trackingEvents.get("close"));
        assertEquals("m", unit.mediaFileUrl);
        // A duration with only two parts is not read and leaves 0.
        assertEquals(0, TSVastParser.parseVast("<Duration>01:30</Duration>").durationInSeconds, 0);
    }

    @Test
    public void cacheIsClearedBeforeAWriteWouldPassTenMegabytes() throws Exception {
        LanvaZaAds.clearCache(activity);
        TSCacheManager.cacheData(activity, new byte[6 << 20], "first", "unit1");
        // 6 MiB plus 3 MiB gives 9 MiB, which still fits, so both files stay.
        TSCacheManager.cacheData(activity, new byte[3 << 20], "second", "unit2");
        assertTrue(TSCacheManager.checkFileExist(activity, "first", "unit1"));
        // Another 2 MiB would make 11 MiB, so the cache is cleared first and both earlier files
        // go, including the one under another ad unit.
        TSCacheManager.cacheData(activity, new byte[2 << 20], "third", "unit1");
        assertFalse(TSCacheManager.checkFileExist(activity, "first", "unit1"));
        assertFalse(TSCacheManager.checkFileExist(activity, "second", "unit2"));
        assertEquals(2 << 20, TSCacheManager.retrieveData(activity, "third", "unit1").length());
        LanvaZaAds.clearCache(activity);
        assertNull(TSCacheManager.retrieveData(activity, "third", "unit1"));
    }
}
