/*
 * Runs the example end to end as one Robolectric test. It starts an AdServer on an inventory
 * directory, points the SDK at it through the lanvaza.server property, builds ExampleActivity,
 * then makes the TSUnityBridge calls for a keyword-targeted banner and interstitial. A loop of 300
 * turns then advances the main looper, lets PageHost finish pending WebView loads, shows the
 * bridge interstitial once it is ready, and plays any interstitial screen that was started. It
 * ends by printing the server's requests, cut to 160 characters, and the SDK debug log, then stops
 * the server.
 */
package com.lanvaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.lanvaza.adserver.AdServer;
import com.lanvaza.android.publisher.LanvaZaAds;
import com.lanvaza.android.publisher.LanvaZaLogEntry;
import com.lanvaza.android.publisher.TSInAppBrowserActivity;
import com.lanvaza.android.publisher.TSInterstitialActivity;
import com.lanvaza.android.publisher.TSUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Paths;
import java.time.Duration;

/**
 * Plays the host of the example: starts the stand-in ad server, runs ExampleActivity and a Unity
 * script's calls under Robolectric, plays the page scripts and the user's taps that Robolectric's
 * WebView can't, then prints the server's requests and the SDK's debug log.
 * Run: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, Paths.get("stubs/adserver/inventory"));
        // The property has to be set before the activity is built, so it is already in place when
        // onCreate makes its ad requests.
        System.setProperty("lanvaza.server", server.root());
        // setup() runs onCreate, onStart and onResume, so ExampleActivity's three requests begin
        // here.
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        // The Unity script's part
        UnityPlayer.currentActivity = activity;
        // The bridge returns int handles rather than objects: the builder handle is passed back to
        // fill and build the map, and the map handle is then given to initInterstitial.
        TSUnityBridge unity = TSUnityBridge.getInstance();
        int builder = unity.newKeywordMapBuilder();
        unity.keywordMapBuilderSetGender(builder, 0);
        int keywordMap = unity.newKeywordMap(builder);
        unity.adViewLoadAd(unity.initAdView(0, "banner-mraid"));
        int interstitial = unity.initInterstitial("interstitial", false, keywordMap);
        unity.interstitialRequestAd(interstitial);

        // The flag makes showAd run only once, even though interstitialIsReady can stay true on
        // later turns.
        boolean unityShown = false;
        // Each turn sleeps 20 ms in idle, so the loop takes at least 300 × 20 = 6000 ms of real
        // time for background work to finish.
        for (int i = 0; i < 300; i++) {
            idle(Duration.ZERO);
            PageHost.finishPageLoads();
            if (!unityShown && unity.interstitialIsReady(interstitial)) {
                unityShown = true;
                unity.interstitialShowAd(interstitial);
            }
            // Robolectric records started activities but does not create them, so the host takes
            // one started intent per turn and builds its screen itself.
            Intent shown = shadowOf(activity).getNextStartedActivity();
            // Only intents whose target class is a TSInterstitialActivity subclass are played; any
            // other started intent is taken off the queue and ignored.
            if (shown != null && TSInterstitialActivity.class.isAssignableFrom(classOf(shown))) {
                playInterstitial(Robolectric.buildActivity(classOf(shown), shown).setup().get());
            }
        }
        // A final second of looper time lets delayed tasks, such as a close button's reveal, run
        // before the logs are read.
        idle(Duration.ofSeconds(1));

        System.out.println("---- ad server requests ----");
        // Long lines are cut; a 200-character request prints its first 160 characters followed by
        // "...".
        server.requests.forEach(line -> System.out.println(line.length() > 160 ? line.substring(0, 160) + "..." : line));
        System.out.println("---- LanvaZaAds.getDebugLog() ----");
        for (LanvaZaLogEntry entry : LanvaZaAds.getDebugLog()) {
            System.out.println(entry);
        }
        server.stop();
    }

    /** The user taps the creative's link, if it has one, closes the browser, then the ad. */
    private void playInterstitial(Activity screen) throws Exception {
        System.out.println("[host] showing " + screen.getClass().getSimpleName());
        // The search starts at the decor view; a screen without a WebView returns null and skips
        // the link tap.
        WebView creative = find(screen.getWindow().getDecorView(), WebView.class);
        if (creative != null) {
            ShadowWebView page = Shadow.extract(creative);
            // The tap is played by calling the page client's shouldOverrideUrlLoading directly,
            // because Robolectric's WebView runs no script and takes no touches.
            page.getWebViewClient().shouldOverrideUrlLoading(creative, "https://advertiser.example/offer");
            // Three seconds of looper time let any delayed work scheduled by the click run before
            // the started intent is read.
            idle(Duration.ofSeconds(3));
            Intent link = shadowOf(screen).getNextStartedActivityForResult().intent;
            // The browser screen is built from the very intent the ad started, so it receives the
            // same URL and dismiss extras.
            Activity browser = Robolectric.buildActivity(TSInAppBrowserActivity.class, link).setup().get();
            System.out.println("[host] browser at " + link.getStringExtra("broswerUrlParcel") + ", closing it");
            // Back goes through the browser's close, which sets RESULT_OK as a real close would.
            browser.onBackPressed();
            // Robolectric does not pass a finished activity's result back on its own, so the host
            // hands RESULT_OK to the interstitial screen.
            shadowOf(screen).receiveResult(link, Activity.RESULT_OK, null);
        }
        idle(Duration.ZERO);
        // The close button is found by its "Close" text, which TSUtils.setButtonBackground gives
        // kind 1 buttons.
        Button close = find(screen.getWindow().getDecorView(), Button.class);
        System.out.println("[host] tapping " + close.getText());
        close.performClick();
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) throws InterruptedException {
        // idleFor advances Robolectric's main-looper clock by the duration and runs every task due
        // by then; Duration.ZERO runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // The real sleep gives background threads, such as preloading tasks, time to progress
        // between looper turns.
        Thread.sleep(20);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the component's class name; ClassNotFoundException propagates out
        // of run.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** The first view of the type whose text, if it is a button, is Close. */
    private static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first in child order; for Button the text must also be Close, so a
        // Sound or Replay button met first is passed over and the search goes on.
        if (type.isInstance(view) && (type != Button.class || "Close".contentEquals(((Button) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no view in this subtree matched.
        return null;
    }
}
