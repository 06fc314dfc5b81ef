/*
 * Lets Unity script create and drive LanvaZa interstitials, banners and keyword maps through one
 * lazily created singleton, and forwards ad events back to Unity with UnitySendMessage. Ad objects
 * are created and touched on the Activity's UI thread through runOnUiThread. Their ids are handed
 * out at once on the calling thread, so a slot stays null until the posted work runs. Banners go
 * into one of two fixed-size, horizontally centred layouts laid over the Unity content.
 * Keyword-map builders and maps are handled synchronously on the caller's thread; a map is built
 * from a builder id and then passed by id to interstitial or banner calls.
 */
package com.lanvaza.android.publisher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridge between Unity script and LanvaZa ads. Each interstitial, banner, keyword-map builder and
 * keyword map is handed to Unity as an int id, which is its index in the matching list. Callbacks
 * report that same id back to the Unity object "LanvaZa".
 */
public class TSUnityBridge
	implements LanvaZaInterstitialListener, LanvaZaVideoListener, LanvaZaAdViewListener
{
	private static final String DEBUG_LOG_TAG = "tsad_sample";
	
	/**
	 * Banner slot size in dp; the constructor converts it to pixels with the display density, e.g.
	 * 320 dp at density 2.0 gives 640 px wide and 50 dp gives 100 px high.
	 */
	private static final int BANNER_WIDTH = 320;
    private static final int BANNER_HEIGHT = 50;
	
	/**
	 * Ordinal order matters: initAdView maps Unity's int position through values(), so 0 is TOP
	 * and 1 is BOTTOM.
	 */
	private enum BannerPosition
	{
		TOP, BOTTOM;
	}
	
	/**
	 * One container per position, each added once to the overlay in the constructor;
	 * destructAdView searches all of them because a banner's position is not stored.
	 */
	private Map<BannerPosition, RelativeLayout> layouts;
	/**
	 * Slots are never removed, only nulled on destruct, so indices stay valid as ids and these
	 * lists only grow.
	 */
	private List<LanvaZaInterstitial> interstitials;
	private List<LanvaZaAdView> banners;
	private List<TSKeywordMap.Builder> keywordMapBuilders;
	private List<TSKeywordMap> keywordMaps;
	
	/**
	 * Gates only this bridge's own log() output; setShowDebugLog sets it and nothing resets it.
	 */
	private boolean showLog = false;
	
	private static TSUnityBridge instance = null;
	/**
	 * Created on first call; the constructor reads UnityPlayer.currentActivity, so that must be
	 * set before the first call.
	 */
	public static TSUnityBridge getInstance()
	{
		if (instance == null)
			instance = new TSUnityBridge();
		return instance;
	}
	/**
	 * Reserves an id by appending a null placeholder and returning its index, e.g. a list of size
	 * 3 gets id 3. Synchronized on the class so concurrent reservations get distinct indices; the
	 * caller fills the slot afterwards.
	 */
	private static synchronized int nextOpenSpot(List<?> list)
	{
		list.add(null);
		return list.size()-1;
	}
	
	private Activity unityActivity()
	{
		return UnityPlayer.currentActivity;
	}
	
	private void log(String msg)
	{
		if (showLog)
			Log.d(DEBUG_LOG_TAG, msg);
	}
	
	private TSUnityBridge()
	{
		// Pixel size is computed once from the Activity's density at construction, and both
		// layouts share it.
		final int width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BANNER_WIDTH, unityActivity().getResources().getDisplayMetrics()));
        final int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BANNER_HEIGHT, unityActivity().getResources().getDisplayMetrics()));
        Log.d(DEBUG_LOG_TAG, "TSUnityBridge():");
        interstitials = Collections.synchronizedList(new ArrayList<LanvaZaInterstitial>(1));
        banners = Collections.synchronizedList(new ArrayList<LanvaZaAdView>(1));
        keywordMapBuilders = Collections.synchronizedList(new ArrayList<TSKeywordMap.Builder>(1));
        keywordMaps = Collections.synchronizedList(new ArrayList<TSKeywordMap>(1));
		layouts = Collections.synchronizedMap(new HashMap<BannerPosition, RelativeLayout>());
		
		// One banner layout per position, centered horizontally
		RelativeLayout layout;
		LayoutParams params;
		layout = new RelativeLayout(unityActivity()); // top
		params = new LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layouts.put(BannerPosition.TOP, layout);
        layout = new RelativeLayout(unityActivity()); // bottom
        params = new LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layouts.put(BannerPosition.BOTTOM, layout);
		
		// Now build an overarching layout in which every layout can live
		final RelativeLayout overlay = new RelativeLayout(unityActivity());
		for (BannerPosition pos : BannerPosition.values())
			overlay.addView(layouts.get(pos));
		// Add that overarching layout to your actual Activity
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
            public void run()
            {
				unityActivity().addContentView(overlay, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
		});
		
	}
	
	
	/* LanvaZa Static Methods */
	
	public void setTestMode()
	{
		LanvaZaAds.setTestMode();
	}
	
	/**
	 * Turns on both the library's debug logging and this bridge's own log() output.
	 */
	public void setShowDebugLog()
	{
		LanvaZaAds.setShowDebugLog();
		showLog = true;
	}
	
	/**
	 * Posted to the UI thread, so this returns before tracking has run.
	 */
	public void trackForAdUnitId(final String adUnitId)
	{
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
            public void run() { LanvaZaAds.trackForAdUnitId(unityActivity(), adUnitId); }
		});
	}
	
	
	/* LanvaZaInterstitial Methods */
	
	public int initInterstitial(final String adUnitId)
	{
		// The id is returned before the runnable runs, so until then the slot is null and the null
		// checks in the other methods skip it.
		final int id = nextOpenSpot(interstitials);
		log("initInterstitial(): "+id+" start");
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
            public void run()
			{
				log("initInterstitial() : "+id+" run");
				interstitials.set(id, new LanvaZaInterstitial(UnityPlayer.currentActivity, adUnitId));
				// getInstance() is this object, so its listener methods receive every event and
				// map it back to this id with indexOf.
				interstitials.get(id).setListener(getInstance());
				interstitials.get(id).setVideoListener(getInstance());
				log("initInterstitial(): "+id+" "+Integer.toHexString(interstitials.get(id).hashCode()) + " end");
			}
		});
		log("initInterstitial(): "+id+" return");
		return id;
	}
	
	public int initInterstitial(final String adUnitId, final boolean autoRequestAd)
	{
		final int id = nextOpenSpot(interstitials);
		log("initInterstitial(): "+id+" start");
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
            public void run()
			{
				log("initInterstitial() : "+id+" run");
				interstitials.set(id, new LanvaZaInterstitial(UnityPlayer.currentActivity, adUnitId, autoRequestAd));
				interstitials.get(id).setListener(getInstance());
				interstitials.get(id).setVideoListener(getInstance());
				log("initInterstitial(): "+id+" end");
			}
		});
		log("initInterstitial(): "+id+" return");
		return id;
	}
	
	public int initInterstitial(final String adUnitId, final int keywordMapId)
	{
		final int id = nextOpenSpot(interstitials);
		log("initInterstitial(): "+id+" start");
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
            public void run()
			{
				log("initInterstitial() : "+id+" run");
				// keywordMaps is read when the runnable runs, not when this is called, so the map
				// id must still be valid then; a destructed map is read as null.
				interstitials.set(id, new LanvaZaInterstitial(UnityPlayer.currentActivity, adUnitId, keywordMaps.get(keywordMapId)));
				interstitials.get(id).setListener(getInstance());
				interstitials.get(id).setVideoListener(getInstance());
				log("initInterstitial(): "+id+" end");
			}
		});
		log("initInterstitial(): "+id+" return");
		return id;
	}
	
	public int initInterstitial(final String adUnitId, final boolean autoRequestAd, final int keywordMapId)
	{
		final int id = nextOpenSpot(interstitials);
		log("initInterstitial(): "+id+" start");
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
            public void run()
			{
				log("initInterstitial() : "+id+" run");
				interstitials.set(id, new LanvaZaInterstitial(UnityPlayer.currentActivity, adUnitId, autoRequestAd, keywordMaps.get(keywordMapId)) );
				interstitials.get(id).setListener(getInstance());
				interstitials.get(id).setVideoListener(getInstance());
				log("initInterstitial(): "+id+" end");
			}
		});
		log("initInterstitial(): "+id+" return");
		return id;
	}
	
	public void interstitialRequestAd(final int id)
	{
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A destructed or not-yet-created slot makes the request do nothing.
				if (interstitials.get(id) == null) return;
				interstitials.get(id).requestAd();
			}
		});
	}
	
	/**
	 * Runs on the calling thread, not the UI thread, so it returns false both for a destructed id
	 * and for one whose posted init has not run yet.
	 */
	public boolean interstitialIsReady(final int id)
	{
		if (interstitials.get(id) == null)
			return false;
		return interstitials.get(id).isReady();
	}
	
	public void destructInterstitial(final int id)
	{
		log("destructInterstitial("+id+"): start");
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Checked on the UI thread: an init posted before this has run by now, and a
				// second destruct finds the slot that the first one nulled.
				if (interstitials.get(id) == null) { return; }
				log("destructInterstitial("+id+"): "+Integer.toHexString(interstitials.get(id).hashCode())+" run");
				interstitials.get(id).destroy();
				interstitials.set(id,null);
				log("destructInterstitial("+id+"): end");
			}
		});
		log("destructInterstitial("+id+"): return");
	}
	
	public void interstitialShowAd(final int interstitialId)
	{
		log("showInterstitial(): "+interstitialId);
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
            public void run() { if (interstitials.get(interstitialId) != null) interstitials.get(interstitialId).showAd();}
		});
	}
	
	
	/* LanvaZaAdView Methods */
	
	public int initAdView(final int pos, final String adUnitId)
	{
		final int id = nextOpenSpot(banners);
		// Resolved on the calling thread before posting; a pos outside 0..1 throws here after
		// nextOpenSpot has already appended a slot, which then stays null.
		final BannerPosition bannerPos = BannerPosition.values()[pos];
		log("initAdView(): "+id+" start");
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
            public void run()
			{
				log("initAdView(): "+id+" run");
				banners.set(id, new LanvaZaAdView(unityActivity(), adUnitId));
				banners.get(id).setAdViewListener(getInstance());
				// The chosen position's layout is already in the overlay, so adding the banner
				// here is the only step needed to put it in the view tree.
				layouts.get(bannerPos).addView(banners.get(id));
				log("initAdView(): "+id+" "+Integer.toHexString(banners.get(id).hashCode())+" end");
			}
		});
		log("initAdView(): "+id+" return");
		return id;
	}
	
	public void destructAdView(final int id)
	{
		log("destructAdView("+id+"): start");
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (banners.get(id) == null){ return; }
				log("destructAdView("+id+"): "+Integer.toHexString(banners.get(id).hashCode())+" run");
				// Removed from every layout because the position is not kept per banner.
				for (RelativeLayout layout : layouts.values())
					layout.removeView(banners.get(id));
				banners.get(id).destroy();
				// Nulled after destroy; later callbacks for this view then get -1 from indexOf.
				banners.set(id, null);
				log("destructAdView("+id+"): end");
			}
		});
		log("destructAdView("+id+"): return");
	}
	
	public void adViewSetKeywordMap(final int id, final int keywordMapId)
	{
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (banners.get(id) == null) return;
				// The keyword map is looked up when the runnable runs, so it must not be
				// destructed before then.
				banners.get(id).setKeywordMap(keywordMaps.get(keywordMapId));
			}
		});
	}
	
	public void adViewSetAutoRefresh(final int id, final boolean autoRefresh)
	{
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (banners.get(id) == null) { return; }
				banners.get(id).setAutoRefresh(autoRefresh);
			}
		});
	}
	
	public void adViewSetVisibility(final int id, final boolean visible)
	{
		log("adViewSetVisibility(): "+id+" "+visible);
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (banners.get(id) == null) return;
				// GONE takes the banner out of layout rather than only hiding it.
				banners.get(id).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	public void adViewLoadAd(final int id)
	{
		log("adViewLoadAd("+id+"): start");
		unityActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (banners.get(id) == null) return;
				log("adViewLoadAd("+id+"): "+Integer.toHexString(banners.get(id).hashCode())+" run");
				banners.get(id).loadAd();
				log("adViewLoadAd("+id+"): "+Integer.toHexString(banners.get(id).hashCode())+" end");
			}
		});
	}
	
	
	/* LanvaZa Keywordmaps */
	
	public int newKeywordMapBuilder()
	{
		final int id = nextOpenSpot(keywordMapBuilders);
		// Unlike the ad objects, the builder is created synchronously, so the slot is filled
		// before the id is returned.
		keywordMapBuilders.set(id, new TSKeywordMap.Builder());
		return id;
	}
	
	public void destructKeywordMapBuilder(final int id)
	{
		log("in destructKeywordMapBuilder("+id+")");
		// Only nulls the slot; the index is not reused, and later builder calls with this id throw
		// NullPointerException.
		keywordMapBuilders.set(id, null);
	}
	
	public void keywordMapBuilderSetGender(final int id, final int genderId)
	{
		// genderId indexes TSKeywordMap.Gender.values() in declaration order; an out-of-range
		// value throws ArrayIndexOutOfBoundsException.
		keywordMapBuilders.get(id).setGender(TSKeywordMap.Gender.values()[genderId]);
	}
	
	@SuppressLint("SimpleDateFormat")
	public void keywordMapBuilderSetBirthday(final int id, final String dateFormat, final String dateString)
	{
		log("in keywordMapBuilderSetBirthday(): dateString="+dateString);
		try {
			// dateFormat is a SimpleDateFormat pattern that must match dateString, such as
			// yyyy-MM-dd; a new formatter is made on each call, and on ParseException setBirthday
			// is not called.
			keywordMapBuilders.get(id).setBirthday(new SimpleDateFormat(dateFormat).parse(dateString));
		}
		catch (ParseException e) {
			log("setBirthday(): Improper date format");
		}
	}
	
	public void keywordMapBuilderSetLocation(final int id, final float latitude, final float longitude)
	{
		log("in keywordMapBuilderSetLocation(): latitude="+latitude+" longitude="+longitude);
		// The float coordinates are widened to double; the provider name is only a label on the
		// Location object.
		Location location = new Location("no provider");
	    location.setLatitude(latitude);
	    location.setLongitude(longitude);
		keywordMapBuilders.get(id).setLocation(location);
	}
	
	public void keywordMapBuilderSetValueForKey(final int id, final String value, final String key)
	{
		keywordMapBuilders.get(id).setValueForKey(value, key);
	}
	
	public int newKeywordMap(final int builderId)
	{
		final int id = nextOpenSpot(keywordMaps);
		// Builds from the builder's current state; the builder stays in its slot after building.
		keywordMaps.set(id, keywordMapBuilders.get(builderId).build());
		return id;
	}
	
	public void destructKeywordMap(final int id)
	{
		keywordMaps.set(id, null);
	}
	
	/**
	 * Runs synchronously; a destructed id throws NullPointerException instead of returning text.
	 */
	public String keywordMapToString(final int id)
	{
		return keywordMaps.get(id).toString();
	}
	
	
	/* LanvaZaInterstitialListener Callback Methods */
	
	@Override
	public void onInterstitialLoaded(LanvaZaInterstitial interstitial)
	{
		// indexOf finds the slot holding this instance; if destructInterstitial has already nulled
		// it, the id sent is -1. Unity's LanvaZa object receives the id as a string argument.
		final int id = interstitials.indexOf(interstitial);
		UnityPlayer.UnitySendMessage( "LanvaZa", "onInterstitialLoaded", Integer.toString(id) );
	}
	
	@Override
	public void onInterstitialFailedToLoad(LanvaZaInterstitial interstitial, TSErrorCode error)
	{
		final int id = interstitials.indexOf(interstitial);
		UnityPlayer.UnitySendMessage( "LanvaZa", "onInterstitialFailedToLoad", Integer.toString(id) );
	}
	
	@Override
	public void onInterstitialShown(LanvaZaInterstitial interstitial)
	{
		final int id = interstitials.indexOf(interstitial);
		UnityPlayer.UnitySendMessage( "LanvaZa", "onInterstitialShown", Integer.toString(id) );
	}

	@Override
	public void onInterstitialDismissed(LanvaZaInterstitial interstitial)
	{
		final int id = interstitials.indexOf(interstitial);
		UnityPlayer.UnitySendMessage( "LanvaZa", "onInterstitialDismissed", Integer.toString(id) );
	}
	
	@Override
	public void onInterstitialCompletedVideo(LanvaZaInterstitial interstitial)
	{
		final int id = interstitials.indexOf(interstitial);
		UnityPlayer.UnitySendMessage( "LanvaZa", "onInterstitialCompletedVideo", Integer.toString(id) );
	}

	@Override
	public void onInterstitialSkippedVideo(LanvaZaInterstitial interstitial)
	{
		final int id = interstitials.indexOf(interstitial);
		UnityPlayer.UnitySendMessage( "LanvaZa", "onInterstitialSkippedVideo", Integer.toString(id) );
	}


	/* LanvaZaAdViewListener Callback Methods */
	
	@Override
	public void onAdViewLoaded(LanvaZaAdView adView)
	{
		// Same mapping as the interstitial callbacks but over banners; the logged hash matches the
		// one logged when the banner was created.
		final int id = banners.indexOf(adView);
		log("onAdViewLoaded("+Integer.toHexString(adView.hashCode())+"): "+id);
		UnityPlayer.UnitySendMessage( "LanvaZa", "onAdViewLoaded", Integer.toString(id) );
	}

	@Override
	public void onAdViewFailedToLoad(LanvaZaAdView adView, TSErrorCode error)
	{
		final int id = banners.indexOf(adView);
		log("onAdViewFailedToLoad("+Integer.toHexString(adView.hashCode())+"): "+id);
		UnityPlayer.UnitySendMessage( "LanvaZa", "onAdViewFailedToLoad", Integer.toString(id) );
	}

	@Override
	public void onAdViewExpanded(LanvaZaAdView adView)
	{
		final int id = banners.indexOf(adView);
		log("onAdViewExpanded("+Integer.toHexString(adView.hashCode())+"): "+id);
		UnityPlayer.UnitySendMessage( "LanvaZa", "onAdViewExpanded", Integer.toString(id) );
	}

	@Override
	public void onAdViewCollapsed(LanvaZaAdView adView)
	{
		final int id = banners.indexOf(adView);
		log("onAdViewCollapsed("+Integer.toHexString(adView.hashCode())+"): "+id);
		UnityPlayer.UnitySendMessage( "LanvaZa", "onAdViewCollapsed", Integer.toString(id) );
	}
}
