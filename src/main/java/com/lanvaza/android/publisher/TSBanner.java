/*
 * Base for banner ads: subclasses implement requestBannerWithSize and report results through
 * mBannerListener, while this class supplies the shared click handling. A touch listener records
 * each finger lift as a click statistic for the current ad instance. OnClickActivityRunnable
 * dismisses any loading dialog opened by showProgressDialog and then starts the click target
 * activity from mContext. destroy clears the listener and dismisses the dialog, so no further
 * callbacks reach the publisher after it runs.
 */
package com.lanvaza.android.publisher;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

public abstract class TSBanner {
	protected View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent e) {
			// Only ACTION_UP is counted, so each tap is recorded once rather than for every down
			// and move event; returning false leaves the event to the view's own handling, such as
			// link clicks in a web view.
			if (e.getAction() == MotionEvent.ACTION_UP) {
				int x = (int) e.getX();
				int y = (int) e.getY();
				TSStatsMap.addClick(mAdInstance.id, 0, x, y);
			}
			return false;
		}
	};

	// -------------------- Listener interface -------------------- //
	/**
	 * Used to return callbacks from a banner load request. This interface is
	 * solely for banners.
	 */
	public interface TSBannerListener {
		void onBannerLoaded(View adView);

		void onBannerFailedToLoad(TSErrorCode error);
		
		void onBannerExpanded();
		
		void onBannerCollapsed();
	}

	public TSBannerListener mBannerListener;

	Context mContext;
	String mAdUnitId;
	TSAdInstance mAdInstance;
	/**
	 * Shared by showProgressDialog, the click runnable and destroy; at most one dialog is kept,
	 * because showing a new one first dismisses the old.
	 */
	ProgressDialog mProgressDialog;

	protected abstract void requestBannerWithSize(Context context, TSAdSize adSize,
			final Map<String, Object> extras);

	
	protected class OnClickActivityRunnable implements Runnable {
		private final Intent mIntent;

		public OnClickActivityRunnable(Intent intent) {
			mIntent = intent;
		}

		@Override
		public void run() {
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mContext.startActivity(mIntent);
			} catch (Exception e) {
				TSUtils.handleException(e, mAdInstance);
			}
		}
	}

	
	protected void showProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle("");
		mProgressDialog.setMessage("Loading...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	
	protected void destroy() {
		try {
			this.mBannerListener = null;
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}
}
