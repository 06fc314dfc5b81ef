package com.lanvaza.android.publisher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.lanvaza.adserver.AdServer;
import com.lanvaza.example.PageHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each test gets the stand-in ad server on 127.0.0.1 with its own inventory, lanvaza.server
 * pointed at it, and an Activity to host the ads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.class)
public abstract class SdkTestBase {

    @Rule
    public TemporaryFolder inventory = new TemporaryFolder();

    AdServer server;
    Activity activity;

    @Before
    public void startServer() throws Exception {
        TSConfigHelper.destroy(null);
        PageHost.reset();
        inventory.newFolder("ads");
        server = new AdServer(0, inventory.getRoot().toPath());
        System.setProperty("lanvaza.server", server.root());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
        TSConfigHelper.destroy(null);
    }

    /** Serves json for the ad unit; ${server} stands for the server's root. */
    void serve(String adUnitId, String json) throws Exception {
        write("ads/" + adUnitId + ".json", json);
    }

    void write(String path, String content) throws Exception {
        File file = new File(inventory.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    /** Idles the main looper until the condition holds, while replies arrive from other threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The requests to path, e.g. "/ads/ad" or "/beacon/impression", once there are count. */
    List<String> requests(String path, int count) throws InterruptedException {
        idleUntil(() -> requestsTo(path).size() >= count);
        return requestsTo(path);
    }

    /** The decoded value of the query parameter in a request line. */
    static String parameter(String line, String name) {
        for (String pair : line.substring(line.indexOf('?') + 1).split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    List<String> requestsTo(String path) {
        List<String> found = new ArrayList<>();
        synchronized (server.requests) {
            for (String line : server.requests)
                if (line.equals(path) || line.startsWith(path + "?"))
                    found.add(line);
        }
        return found;
    }

    /** Idles the main looper through that much of the clock, then lets replies arrive. */
    static void idleFor(double seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        settle();
    }

    /** Idles a while for what may still arrive, before checking that nothing did. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(15);
        }
    }

    /**
     * An ad instance "<adapter>-1" with one ad unit of the adapter. top and unit add JSON fields
     * (each starting with a comma) to the response and to its unit.
     */
    static String ad(String adapter, String top, String unit) {
        return "{\"status\": {\"value\": \"ok\"}, \"id\": \"" + adapter + "-1\", \"adapter_name\": \"" + adapter
                + "\"" + top + ", \"ad_units\": [{\"imp_url\": \"${server}/beacon/impression\", "
                + "\"click_url\": \"${server}/beacon/click\"" + unit + "}]}";
    }

    /** The first view of the type under view, if a button, with that text. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText())))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        return null;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    final List<String> events = new ArrayList<>();

    LanvaZaInterstitial interstitial(Context context, String adUnitId, boolean shouldGetNextAd) {
        LanvaZaInterstitial ad = new LanvaZaInterstitial(context, adUnitId, shouldGetNextAd);
        ad.setListener(new LanvaZaInterstitialListener() {
            public void onInterstitialLoaded(LanvaZaInterstitial i) { events.add("loaded"); }
            public void onInterstitialFailedToLoad(LanvaZaInterstitial i, TSErrorCode e) { events.add("failed " + e); }
            public void onInterstitialShown(LanvaZaInterstitial i) { events.add("shown"); }
            public void onInterstitialDismissed(LanvaZaInterstitial i) { events.add("dismissed"); }
        });
        ad.setVideoListener(new LanvaZaVideoListener() {
            public void onInterstitialCompletedVideo(LanvaZaInterstitial i) { events.add("video completed"); }
            public void onInterstitialSkippedVideo(LanvaZaInterstitial i) { events.add("video skipped"); }
        });
        return ad;
    }

    /** An interstitial of the unit that requested and loaded the response. */
    LanvaZaInterstitial loaded(String adUnitId, String response) throws Exception {
        serve(adUnitId, response);
        LanvaZaInterstitial ad = interstitial(activity, adUnitId, false);
        ad.requestAd();
        idleUntil(() -> PageHost.finishPageLoads() != null && events.contains("loaded"));
        return ad;
    }

    /** Shows the loaded ad; the screen it opened. */
    Activity show(LanvaZaInterstitial ad) throws Exception {
        assertTrue(ad.showAd());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Serves the banner of ad unit "b" the response and loads it; the page it shows. */
    WebView load(LanvaZaAdView adView, String response) throws Exception {
        serve("b", response);
        adView.loadAd();
        List<WebView> pages = new ArrayList<>();
        idleUntil(() -> pages.addAll(PageHost.finishPageLoads()));
        return pages.get(0);
    }

    static Button button(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), Button.class, text);
    }
}
