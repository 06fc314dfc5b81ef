package com.lanvaza.android.publisher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Base of the interstitial screens. It finds the shown ad instance and ad unit id from the
 * starting intent, and gives the screens their close button, loading dialog and click handling.
 */
public abstract class TSInterstitialActivity extends Activity {

	TSAdInstance mAdInstance;
	String mAdUnitId;
	ProgressDialog mProgressDialog;

	/**
	 * Records where each touch on the ad is lifted as a click for this ad instance.
	 */
	protected View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP)
				TSStatsMap.addClick(mAdInstance.id, 0, (int) e.getX(), (int) e.getY());
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdInstance = TSInterstitial.adInstancesById.get(getIntent().getStringExtra("adInstanceIdParcel"));
		mAdUnitId = getIntent().getStringExtra("adUnitIdParcel");
	}

	abstract void closeAd();

	@Override
	public void onBackPressed() {
		closeAd();
	}

	/**
	 * Places the close button as the ad unit says (in dp; -9999 keeps it at the top or right
	 * edge) and shows it after the wait time.
	 */
	void setCloseButton(final Button button) {
		TSCloseButtonAttributes attributes = mAdInstance.getSingleAdUnit().closeButtonAttributes;
		float density = TSUtils.getDensity(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (attributes.mWidth * density),
				(int) (attributes.mHeight * density));
		if (attributes.mX == -9999)
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		else
			params.leftMargin = (int) (attributes.mX * density);
		if (attributes.mY == -9999)
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		else
			params.topMargin = (int) (attributes.mY * density);
		button.setLayoutParams(params);
		TSUtils.setButtonBackground(this, button, 1);
		button.setVisibility(View.INVISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeAd();
			}
		});
		new Handler().postDelayed(new Runnable() {
			public void run() {
				button.setVisibility(View.VISIBLE);
			}
		}, attributes.mWaitTime * 1000L);
	}

	protected void showProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		mProgressDialog = ProgressDialog.show(this, "", "Loading...", true, false);
	}

	/**
	 * Runs once the clicked link is resolved: closes the loading dialog and starts the link's
	 * screen for a result with the given request code.
	 */
	protected class OnClickActivityRunnable implements Runnable {
		private final Intent mIntent;
		private final int mRequestCode;

		public OnClickActivityRunnable(Intent intent, int requestCode) {
			mIntent = intent;
			mRequestCode = requestCode;
		}

		@Override
		public void run() {
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				startActivityForResult(mIntent, mRequestCode);
			} catch (Exception e) {
				TSUtils.handleException(e, mAdInstance);
			}
		}
	}
}
