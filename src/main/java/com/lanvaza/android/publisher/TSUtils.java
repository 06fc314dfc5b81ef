/*
 * Static helpers shared by the SDK. Debug messages go to logcat, to an in-memory list, or to both,
 * depending on two static switches; exceptions are cut to the configured stack depth and recorded
 * in an ad instance's stats. Google Play Services is reached only through reflection, so the SDK
 * runs without it, and the advertising id it fetches stays in static fields that
 * getBase64UserString reads later. The remaining helpers read device facts, build request URLs,
 * read JSON with a fallback object, form click intents and turn preload URLs into file names.
 */
package com.lanvaza.android.publisher;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SDK's helpers: debug log, exception reports, device facts, request URLs, JSON readers,
 * preferences, click intents and the placeholder art.
 */
class TSUtils {

	private static final String LOG_TAG = "LanvaZa";
	/**
	 * Captures the first quoted src of an img tag, in any letter case; for <IMG class="a"
	 * src='x.png'> the group is x.png. An unquoted src does not match.
	 */
	private static final Pattern IMAGE_URL = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Both switches start false, so nothing is logged or kept until they are set.
	 */
	static boolean showDebugLog = false;
	static boolean saveDebugLog = false;
	/**
	 * A synchronized list, because printDebugLog is also called from background threads such as
	 * the preloading task and the advertising-id thread.
	 */
	private static final List<LanvaZaLogEntry> mDebugLog = Collections.synchronizedList(new ArrayList<LanvaZaLogEntry>());

	// Kept from the last advertising id fetch; empty without Google Play Services
	private static String mAdvertisingId = "";
	/**
	 * Stays false until a fetch succeeds.
	 */
	private static boolean mLimitAdTracking = false;

	interface AdvertisingIdTaskListener {
		void onFetchAdvertisingIdCompleted();
	}

	/**  ------------- debug log and exceptions ------------- **/

	static void printDebugLog(String message) {
		// The two switches are independent, so a message can go to logcat, to the list, or to
		// both.
		if (showDebugLog)
			Log.d(LOG_TAG, message);
		if (saveDebugLog)
			mDebugLog.add(new LanvaZaLogEntry(System.currentTimeMillis(), message));
	}

	static List<LanvaZaLogEntry> getDebugLog() {
		// Iterating a synchronized list needs its lock, so the copy is made under it; callers get
		// a snapshot that later messages do not change.
		synchronized (mDebugLog) {
			return new ArrayList<LanvaZaLogEntry>(mDebugLog);
		}
	}

	static void handleException(Exception e) {
		// The cast picks the String overload, since a bare null would match both the TSAdInstance
		// and String versions.
		handleException(e, (String) null);
	}

	static void handleException(Exception e, TSAdInstance adInstance) {
		// A null ad instance is recorded with a null stats id.
		handleException(e, adInstance == null ? null : adInstance.id);
	}

	/**
	 * Logs the exception as the SDK config says and records it in the stats of the ad instance
	 * statsMapId, which go out with the next request.
	 */
	static void handleException(Exception e, String statsMapId) {
		TSConfigHelper.Config config = TSConfigHelper.getConfig();
		StringBuilder report = new StringBuilder(e.toString());
		StackTraceElement[] stack = e.getStackTrace();
		// Stops at whichever is smaller, the configured line count or the stack depth; with
		// stackTraceLines 3 and a 10-frame stack, three "at" lines follow the exception text, and
		// with 0 only the text remains.
		for (int i = 0; i < config.stackTraceLines && i < stack.length; i++) {
			report.append("\n\tat ").append(stack[i]);
		}
		if (config.logException)
			Log.e(LOG_TAG, report.toString());
		// The report goes into the stats whether or not logException is set.
		TSStatsMap.addException(statsMapId, report.toString());
	}

	/**  ------------- libraries and Google Play Services ------------- **/

	static boolean checkAndroidSupportV4() {
		try {
			// The class is looked up by name, so an app without the support library gets false
			// instead of a class-loading error.
			Class.forName("android.support.v4.content.LocalBroadcastManager");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Fetches the advertising id off the main thread, then calls the listener, if any, on the main
	 * thread. Without Google Play Services the id stays empty and the listener is still called.
	 */
	static void updateAdvertisingId(final Context context, final AdvertisingIdTaskListener listener) {
		// Each call starts a new thread; the static id fields are written on that thread before
		// the listener is posted.
		new Thread(new Runnable() {
			public void run() {
				try {
					Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
							.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
					mAdvertisingId = (String) info.getClass().getMethod("getId").invoke(info);
					mLimitAdTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
				} catch (Throwable e) {
					printDebugLog("Advertising id not available: " + e);
				}
				if (listener != null) {
					// The listener is posted to the main looper, so it never runs on the fetching
					// thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							listener.onFetchAdvertisingIdCompleted();
						}
					});
				}
			}
		}).start();
	}

	static boolean isGooglePlayServicesAvailable(Context context) {
		try {
			// The reflected call returns a boxed int that is compared with 0; any failure,
			// including a missing class, gives false.
			Object result = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil")
					.getMethod("isGooglePlayServicesAvailable", Context.class).invoke(null, context);
			// ConnectionResult.SUCCESS
			return Integer.valueOf(0).equals(result);
		} catch (Throwable e) {
			return false;
		}
	}

	static String getGooglePlayServicesVersion() {
		try {
			// The version comes from a static field; null when the class or field cannot be read.
			return String.valueOf(Class.forName("com.google.android.gms.common.GooglePlayServicesUtil")
					.getField("GOOGLE_PLAY_SERVICES_VERSION_CODE").getInt(null));
		} catch (Throwable e) {
			return null;
		}
	}

	static String getBase64UserString(Context context) {
		// The JSON is built by string joining and then Base64-encoded; with tracking limited, the
		// flag is written as 1, otherwise 0.
		return getBase64String("{\"advertising_id\":\"" + mAdvertisingId + "\",\"limit_ad_tracking\":"
				+ (mLimitAdTracking ? 1 : 0) + "}");
	}

	/**  ------------- device and request facts ------------- **/

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		try {
			// Any exception while reading the connectivity service is treated as no network.
			return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		} catch (Exception e) {
			return null;
		}
	}

	static boolean internetIsActive(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network counts only when one is active and also connected.
		return info != null && info.isConnected();
	}

	static String getInternetConnectionType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// "none" when there is no active network, else the type name the system reports, such as
		// WIFI or MOBILE.
		return info == null ? "none" : info.getTypeName();
	}

	static String getLocale(Context context) {
		return context.getResources().getConfiguration().locale.toString();
	}

	static String getLanguage() {
		// Reads the JVM default locale, not the context's configuration, so it can differ from
		// getLocale.
		return Locale.getDefault().getLanguage();
	}

	static String getCountry(Context context) {
		return context.getResources().getConfiguration().locale.getCountry();
	}

	static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	static String getDeviceType() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	static String getLocalIpAddress() {
		try {
			// Returns the first non-loopback IPv4 address across all interfaces; IPv6 addresses
			// are skipped, and null means none was found or listing failed.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			printDebugLog("No local IP address: " + e);
		}
		return null;
	}

	static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	static String getCarrierName(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		} catch (Exception e) {
			return null;
		}
	}

	static boolean hasSoftKeys(Context context) {
		// Soft keys are assumed whenever the device reports no permanent menu key.
		return !ViewConfiguration.get(context).hasPermanentMenuKey();
	}

	/**
	 * The screen size in dp, as "<width>x<height>".
	 */
	static String getScreenWidthAndHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixels are divided by density and truncated; 1080 × 1920 at density 2.625 gives
		// "411x731".
		return (int) (metrics.widthPixels / metrics.density) + "x" + (int) (metrics.heightPixels / metrics.density);
	}

	static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	static boolean isOrientationPortrait(Context context) {
		// Every orientation other than landscape, including undefined, counts as portrait.
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	static boolean isTablet(Context context) {
		// The masked size class is compared with LARGE, so both large and xlarge screens count as
		// tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Latitude first. The last known location where the app holds a location permission, else 0, 0.
	 */
	static Pair<Double, Double> getLatLongPair(Context context) {
		try {
			// Either the coarse or the fine permission is enough.
			if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// Only enabled providers are tried, in the order returned; the first with a
				// non-null last location wins.
				for (String provider : manager.getProviders(true)) {
					Location location = manager.getLastKnownLocation(provider);
					if (location != null)
						return new Pair<Double, Double>(location.getLatitude(), location.getLongitude());
				}
			}
		} catch (Exception e) {
			printDebugLog("No location: " + e);
		}
		// 0, 0 is also the result when no provider has a last location.
		return new Pair<Double, Double>(0.0, 0.0);
	}

	/**
	 * Builds prefix + key=value pairs joined by '&', values URL-encoded; null values are left out.
	 */
	static class RequestUrlConstructor {
		private final StringBuilder mUrl;
		private boolean mHasParameter = false;

		RequestUrlConstructor(String prefix) {
			mUrl = new StringBuilder(prefix);
		}

		RequestUrlConstructor addParameter(String key, String value) {
			// A null value adds neither a pair nor an '&'.
			if (value == null)
				return this;
			try {
				// Only the value is URL-encoded; the key is appended as given.
				mUrl.append(mHasParameter ? "&" : "").append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
				mHasParameter = true;
			} catch (UnsupportedEncodingException e) {
				// On an encoding failure the pair is left out and the flag stays as it was.
				handleException(e);
			}
			return this;
		}

		@Override
		public String toString() {
			return mUrl.toString();
		}
	}

	/**  ------------- JSON readers ------------- **/

	/**
	 * The key's value in obj, else in fallback, else the default. Either object may be null.
	 */
	private static <T> T getWithDefault(Gson gson, JsonObject obj, JsonObject fallback, String key, Class<T> type,
			T defaultValue) {
		// obj is read before fallback, and a JSON null counts as absent; with obj {"a":null} and
		// fallback {"a":5}, getIntegerWithDefault for "a" gives 5.
		for (JsonObject source : new JsonObject[] {obj, fallback}) {
			JsonElement element = source == null ? null : source.get(key);
			if (element != null && !element.isJsonNull())
				return gson.fromJson(element, type);
		}
		return defaultValue;
	}

	static int getIntegerWithDefault(Gson gson, JsonObject obj, JsonObject fallback, String key, int defaultValue) {
		return getWithDefault(gson, obj, fallback, key, Integer.class, defaultValue);
	}

	static long getLongWithDefault(Gson gson, JsonObject obj, JsonObject fallback, String key, long defaultValue) {
		return getWithDefault(gson, obj, fallback, key, Long.class, defaultValue);
	}

	static boolean getBooleanWithDefault(Gson gson, JsonObject obj, JsonObject fallback, String key, boolean defaultValue) {
		return getWithDefault(gson, obj, fallback, key, Boolean.class, defaultValue);
	}

	static String getStringWithDefault(Gson gson, JsonObject obj, JsonObject fallback, String key, String defaultValue) {
		return getWithDefault(gson, obj, fallback, key, String.class, defaultValue);
	}

	/**  ------------- strings and names ------------- **/

	static String getBase64String(String string) {
		try {
			// NO_WRAP keeps the output on one line, with no line breaks inside it.
			return Base64.encodeToString(string.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			handleException(e);
			// An empty string is returned when encoding fails.
			return "";
		}
	}

	/**
	 * A bare adapter name, such as TSJSBanner, names a class of this package.
	 */
	static String getFullClassPathFromName(String name) {
		// "TSJSBanner" becomes "com.lanvaza.android.publisher.TSJSBanner"; any name that contains
		// a dot is taken as already qualified.
		return name.contains(".") ? name : TSUtils.class.getPackage().getName() + "." + name;
	}

	static SharedPreferences getTSSharedPreferences(Context context) {
		// Every caller shares one private preferences file, TSAdsPreferences.
		return context.getSharedPreferences("TSAdsPreferences", Context.MODE_PRIVATE);
	}

	/**  ------------- views, clicks and broadcasts ------------- **/

	static WebView createWebView(Context context) {
		WebView webView = new WebView(context);
		// JavaScript is enabled on every WebView made here, because creatives run scripts.
		webView.getSettings().setJavaScriptEnabled(true);
		return webView;
	}

	/**
	 * Web links open in TSInAppBrowserActivity; any other link goes to the ad unit's intent action.
	 */
	static Intent getIntentForClick(Context context, TSAdInstance adInstance, String url, boolean shouldBroadcastDismiss,
			String adUnitId) {
		Uri uri = Uri.parse(url);
		// The scheme is matched in any letter case, so an HTTPS link also opens the in-app
		// browser, while a tel: link falls through to the ad unit's intent action.
		if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
			return new Intent(context, TSInAppBrowserActivity.class)
					.putExtra("broswerUrlParcel", url)
					.putExtra("shouldBroadcastDismissParcel", shouldBroadcastDismiss)
					.putExtra("adUnitIdParcel", adUnitId);
		}
		// For any other scheme, the ad unit's fullIntentAction is used with the URI as the
		// intent's data.
		return new Intent(adInstance.getSingleAdUnit().fullIntentAction, uri);
	}

	/**
	 * Tells the LanvaZaAdView or LanvaZaInterstitial of this ad unit that its screen has closed.
	 */
	static void sendActivityDismissIntent(Context context, String adUnitId) {
		Intent intent = new Intent("com.lanvaza.publisher.CLOSE");
		intent.putExtra("TS_MESSAGE", "TS_DISMISS_AD");
		intent.putExtra("TS_AD_UNIT_ID", adUnitId);
		// A local broadcast, delivered only to receivers inside this app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**  ------------- preloading ------------- **/

	static String getResourceURLFromHtml(String html) {
		// A null html is read as empty, so there is no match and the result is null.
		Matcher matcher = IMAGE_URL.matcher(html == null ? "" : html);
		return matcher.find() ? matcher.group(1) : null;
	}

	static String replaceImageURLWithFilePath(String html, String path) {
		String imageUrl = getResourceURLFromHtml(html);
		// String.replace swaps every occurrence of the image URL in the page, not only the one in
		// the src attribute.
		return imageUrl == null ? html : html.replace(imageUrl, path);
	}

	/**
	 * The same file name for the same URL: the MD5 of the URL in hex.
	 */
	static String getFileNameFromUrl(String url) {
		if (url == null)
			return null;
		try {
			// The same URL always gives the same name; %032x pads the positive digest with leading
			// zeros to 32 hex digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			handleException(e);
			return null;
		}
	}

	/**  ------------- placeholder art ------------- **/

	private static final String[] BUTTON_ART = {null, "ts_close.png", null, "ts_muted.png", "ts_sound.png", "ts_replay.png"};
	/**
	 * Both arrays are indexed by kind, so kind 1 gives ts_close.png with the word Close.
	 */
	private static final String[] BUTTON_WORDS = {null, "Close", null, "Muted", "Sound", "Replay"};

	/**
	 * Kinds: 1 close, 3 muted, 4 sound on, 5 replay. Each is a plain solid placeholder with a word.
	 */
	static void setButtonBackground(Context context, Button button, int kind) {
		// The image is read as a class resource stream next to TSUtils.
		BitmapDrawable art = new BitmapDrawable(context.getResources(),
				TSUtils.class.getResourceAsStream(BUTTON_ART[kind]));
		setButtonBackground(button, art);
		// The word is set after the background, and the launcher finds the close button by this
		// text.
		button.setText(BUTTON_WORDS[kind]);
		button.setTextColor(0xFFFFFFFF);
	}

	static void setButtonBackground(Button button, Drawable drawable) {
		button.setBackground(drawable);
	}
}
