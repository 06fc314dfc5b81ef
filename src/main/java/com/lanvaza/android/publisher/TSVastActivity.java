/*
 * Plays a video ad full-screen in an interstitial activity whose whole view tree is built in code,
 * and reports progress as tracking beacons and local broadcasts. onCreate sends the impression
 * beacons, builds the layout and calls startVideo. Once the player is prepared, onPrepared starts
 * the countdown label, the "start" beacon and the VideoProgressTracker background task, which
 * drives both progress bars and the quartile beacons. Completion shows an end card with
 * call-to-action, replay and close buttons. The flags mIsPlayingVideo, mHasCompleted, mIsClosingAd
 * and mProgressTrackerCancelled are shared between the UI thread and the tracker and decide when
 * polling stops and when a replay may start.
 */
package com.lanvaza.android.publisher;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;

public class TSVastActivity extends TSInterstitialActivity {
	
	/**
	 * Root view passed to setContentView; the video, the buttons and the toolbar all sit inside it
	 * on a black background.
	 */
	private RelativeLayout			mVideoLayout;

	private VideoView				mVideoView;
	private Button					mCloseButton;
	private Button					mMuteButton;
	private Button					mReplayButton;
	/**
	 * Shown over the hidden video as the end card after completion; startVideo hides it again.
	 */
	private Button					mCenterCtaButton; 
	/**
	 * Toolbar twins: one button per orientation is laid out up front and only visibility is
	 * swapped on rotation.
	 */
	private Button					mToolBarCtaButtonPortrait; 
	private Button					mToolBarCtaButtonLandscape; 
	private TSAdUnit				mAdUnit;
	private TSPinger				mPinger;
	private RelativeLayout			mToolBar;
	/**
	 * Set once by closeAd so a second close does nothing; the tracker also reads it to stop
	 * polling.
	 */
	private boolean					mIsClosingAd = false;
	
	/**
	 * Starts from the ad unit's setting, is applied to the player in onPrepared and is flipped by
	 * the mute button.
	 */
	private boolean					mMuted = true;
	/**
	 * Null until the first onPrepared. startVideo treats a non-null value as a replay, and the
	 * mute button ignores taps until it is set.
	 */
	private MediaPlayer 			mMediaPlayer;
	private ProgressBar 			mProgressBarPortrait;
	private ProgressBar 			mProgressBarLandscape;
	/**
	 * Blocks startVideo from restarting while a play is under way; only the tracker clears it,
	 * when it stops polling.
	 */
	private boolean					mIsPlayingVideo = false;
	/**
	 * Each quartile flag keeps its beacon to one send per play; startVideo resets all three.
	 */
	private boolean					mSentMidPoint = false;
	private boolean					mSentFirstQuartile = false;
	private boolean					mSentThirdQuartile = false;
	/**
	 * Per play, reset by startVideo; stops the completion handler from running twice and lets the
	 * tracker stop.
	 */
	private boolean					mHasCompleted = false;
	/**
	 * Never reset, so closeAd broadcasts a skip only if no play ever reached the end.
	 */
	private boolean					mHasCompletedOnce = false;
	private TextView				mTimeLabel;
	private TextView				mTimeLabelLandscape;
	private DisplayMetrics          mMetrics;
	private float                   mLogicalDensity;
	private SpannableString			mCtaSpanString;
	/**
	 * Pixel sizes for the CTA outlines from 3 dp and 8 dp; at density 2.0 these are ceil(6)=6 px
	 * and ceil(16)=16 px.
	 */
	private int						mAdjustedStroke;
	private int						mAdjustedCornerRadius;
	/**
	 * True while the click-through activity is open; closeAd does nothing until onActivityResult
	 * clears it.
	 */
	private boolean mIsShowingAnotherActivity = false;
	
	/**
	 * Read from the launching intent and defaults to true when the extra is missing; closeAd uses
	 * it to decide whether to send the dismiss intent.
	 */
	private boolean					mShouldBroadcastDismiss;
	private CountDownTimer          mCountDownTimer;
	
	/**
	 * Set by a CTA click to end the tracker loop and suppress further quartile beacons; nothing in
	 * this class clears it again.
	 */
	private boolean                 mProgressTrackerCancelled;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All setup shares one try, so a failure at any step goes to handleException and skips
		// every later step; the second try below still attempts to show the layout.
		try{
			TSUtils.printDebugLog("New Video Frame Created");
			
			this.mAdUnit = mAdInstance.getSingleAdUnit();
			
			Intent intent = getIntent();
			mShouldBroadcastDismiss = intent.getBooleanExtra("shouldBroadcastDismissParcel", true);
			
			
			// One bold span over the whole text; the same SpannableString is used as the label of
			// all three CTA buttons.
			mCtaSpanString = new SpannableString(mAdUnit.callToActionText);
			mCtaSpanString.setSpan(new StyleSpan(Typeface.BOLD), 0, mCtaSpanString.length(), 0); 
			mMuted = mAdUnit.muted;
			
			mProgressTrackerCancelled = false;
			
			mPinger = new TSPinger(TSVastActivity.this);
			
			// The total is the ad's duration in milliseconds, for example 30.0 s gives 30000 ms,
			// ticking every 500 ms. It is only created here; onPrepared or startVideo starts it.
			mCountDownTimer = new CountDownTimer((long) (1000 * mAdUnit.durationInSeconds), 500) {

				public void onTick(long millisUntilFinished) {
					try{
						// Rounds up so the label never reads zero while time is left: 29400 ms
						// gives 29.4, then 30 and "00:30". Both labels are updated because either
						// may be the visible one.
						int seconds = (int) Math.ceil(millisUntilFinished / 1000.0);
						mTimeLabel.setText(getRemainingTimeLabel(seconds));
						mTimeLabelLandscape.setText(getRemainingTimeLabel(seconds));
					} catch(Exception e){
						TSUtils.handleException(e, mAdInstance);
					}
					
			    }

			     public void onFinish() {
			    	 try{
			    		 // The last tick still shows at least one second, so the zero label is set
			    		 // here.
			    		 mTimeLabel.setText("00:00");
			    		 mTimeLabelLandscape.setText("00:00");
			    	 } catch(Exception e){
			    		 TSUtils.handleException(e, mAdInstance);
			    	 }
			    	
			     }
			  };
			  
			  mMetrics = new DisplayMetrics();
		      getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		      mLogicalDensity = mMetrics.density;
		      
		      mAdjustedStroke = (int) Math.ceil(3 * mLogicalDensity);
		      mAdjustedCornerRadius = (int) Math.ceil(8 * mLogicalDensity);
			
			// setup view layout with correct place holders
			this.mVideoLayout = new RelativeLayout(this);
			this.mToolBar = new RelativeLayout(this);
			
			
			// Sizes the toolbar and pins it to the bottom before any children are added to it.
			setupProgressViewLayout();
			
			RelativeLayout.LayoutParams videoLayoutParams = getRelativeLayoutParams();
			mVideoLayout.setLayoutParams(videoLayoutParams);
			mVideoLayout.setBackgroundColor(Color.BLACK);
	        
	        // time labels and progress indicators in the tool bar
	        mTimeLabel = new TextView(this);
	        mTimeLabel.setTextColor(Color.WHITE);

	        mTimeLabelLandscape = new TextView(this);
	        mTimeLabelLandscape.setTextColor(Color.WHITE);
	        
	        setupTimeLabel();
	        mToolBar.addView(mTimeLabel);
	        mToolBar.addView(mTimeLabelLandscape);
	        mProgressBarPortrait = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
	        mProgressBarLandscape = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
	        // The tracker loop condition reads this bar's progress, so it starts at a value within
	        // its 0 to 100 range.
	        mProgressBarPortrait.setProgress(1);
	        mProgressBarLandscape.setProgress(1);
	        setupProgressBar();
	        mProgressBarPortrait.bringToFront();
	        mToolBar.addView(mProgressBarPortrait);  
	        mToolBar.addView(mProgressBarLandscape);    
	      
	        
	        mCloseButton = new Button(this);
			setupCloseButton();
			this.mCloseButton.bringToFront();
	        mVideoLayout.addView(mCloseButton);
	        
	        mMuteButton = new Button(this);
	        setupMuteButton();
	        mVideoLayout.addView(mMuteButton);
	        mMuteButton.bringToFront();
	      
	        
	        mCenterCtaButton = new Button(this);
	        setupCenterCtaButton();
	        mVideoLayout.addView(mCenterCtaButton);
	        
	        mToolBarCtaButtonPortrait = new Button(this);
	        mToolBarCtaButtonLandscape = new Button(this);
	        setupToolBarCtaButtons();
	        mToolBar.addView(mToolBarCtaButtonPortrait);  
	        mToolBar.addView(mToolBarCtaButtonLandscape);  

	        
	        mReplayButton = new Button(this);
	        setupReplayButton();
	        mVideoLayout.addView(mReplayButton);
	        
	       
	        mToolBar.setBackgroundColor(Color.BLACK);
	        // The alpha changes the ColorDrawable made by setBackgroundColor; 120 out of 255 lets
	        // the video show through the toolbar.
	        mToolBar.getBackground().setAlpha(120);
	        mVideoLayout.addView(mToolBar);
	        
	        // Exactly one of each portrait/landscape pair is made visible to match the current
	        // orientation; onConfigurationChanged repeats the same choice on rotation.
	        if (!TSUtils.isOrientationPortrait(this)) {
	        	mProgressBarLandscape.setVisibility(View.VISIBLE);
	            mProgressBarPortrait.setVisibility(View.INVISIBLE);
	            mToolBarCtaButtonLandscape.setVisibility(View.VISIBLE);
	            mToolBarCtaButtonPortrait.setVisibility(View.INVISIBLE);
	            mTimeLabelLandscape.setVisibility(View.VISIBLE);
	            mTimeLabel.setVisibility(View.INVISIBLE);
	        } else {
	        	mProgressBarPortrait.setVisibility(View.VISIBLE);
	            mProgressBarLandscape.setVisibility(View.INVISIBLE);
	            mToolBarCtaButtonPortrait.setVisibility(View.VISIBLE);
	            mToolBarCtaButtonLandscape.setVisibility(View.INVISIBLE);
	            mTimeLabel.setVisibility(View.VISIBLE);
	            mTimeLabelLandscape.setVisibility(View.INVISIBLE);
	        }
	        
	        // Only the starting visibility comes from the ad unit; taps on the video or the layout
	        // toggle it afterwards.
	        if(mAdUnit.showToolBar) {
	        	mToolBar.setVisibility(RelativeLayout.VISIBLE);
	        } else {
	        	mToolBar.setVisibility(RelativeLayout.INVISIBLE);
	        }
	        
	        // Video view setup
			mVideoView = new VideoView(this);
			
			setupVideoView();
			
			// Taps on the video area reach this listener and taps elsewhere reach the layout's
			// listener, so both toggle the toolbar in the same way.
			mVideoView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						if (mToolBar.isShown()) {
							mToolBar.setVisibility(RelativeLayout.INVISIBLE);
						} else {
							mToolBar.setVisibility(RelativeLayout.VISIBLE);
						}
					} catch(Exception e){
						TSUtils.handleException(e, mAdInstance);
					}
				}
			});
			
			mVideoLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						if (mToolBar.isShown()) {
							mToolBar.setVisibility(RelativeLayout.INVISIBLE);
						} else {
							mToolBar.setVisibility(RelativeLayout.VISIBLE);
						}
					} catch(Exception e){
						TSUtils.handleException(e, mAdInstance);
					}
					
				}
			});
			
			// Set up event listeners to track video events
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				// Guarded by mHasCompleted so the "complete" beacon and TS_VIDEO_COMPLETED
				// broadcast go out once per play. It then swaps to the end card and shows the
				// close button at once, even if its wait time has not passed.
				public void onCompletion(MediaPlayer mp) {
					try{
						if (!mHasCompleted) {
							mHasCompleted = true;
							TSUtils.printDebugLog("completion reached.");
							sendRequestForEvent("complete");
							
							mHasCompletedOnce = true;
							sendVideoBroadcast("TS_VIDEO_COMPLETED");
								
							mVideoView.setVisibility(View.INVISIBLE);
							
							mCenterCtaButton.setVisibility(View.VISIBLE);
							mCenterCtaButton.bringToFront();
							
							mReplayButton.setVisibility(View.VISIBLE);
							mReplayButton.bringToFront();
							
							mCloseButton.setVisibility(View.VISIBLE);
							mCloseButton.bringToFront();
						}
					} catch(Exception e){
						TSUtils.handleException(e, mAdInstance);
					}
				    
				}
			});
			
			// Runs once the URI set below has been prepared. It starts the countdown, the "start"
			// beacon and the tracker, and keeps the player so the mute button can change its
			// volume.
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					try {
						if (mCountDownTimer != null) {
							mCountDownTimer.start();
						}
					
						sendRequestForEvent("start");
					
						new VideoProgressTracker().execute();
					
						mMediaPlayer = mp;
						if (mMuted) {
							mp.setVolume(0, 0);
						} else {
							mp.setVolume(1, 1);
						}
					} catch (Exception e) {
						TSUtils.handleException(e, mAdInstance);
					}
				}
			});
			
			// Send impression beacons
			for (String impressionUrl : mAdUnit.impressionUrls) {
				mPinger.sendBeacon(impressionUrl);
			}
			
			// startVideo runs before preparation, while mMediaPlayer is still null, so it only
			// asks VideoView to begin; onPrepared starts the timer and tracker for this first
			// play.
			mVideoView.setVideoURI(Uri.parse(mAdUnit.mediaFileUrl));
			startVideo();
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
		
        try{
        	// The video view is added last and would cover the controls, so they are raised again;
        	// the toolbar is raised last and ends up on top.
        	mVideoLayout.addView(mVideoView);
			mVideoLayout.bringChildToFront(mCloseButton);
			mVideoLayout.bringChildToFront(mReplayButton);
			mVideoLayout.bringChildToFront(mMuteButton);
			mVideoLayout.bringChildToFront(mToolBar);
			setContentView(mVideoLayout);
        } catch (Exception e) {
        	TSUtils.handleException(e, mAdInstance);
        }
        
		
		
	}
	
	
	/**
	 * Polls the playback position on a background thread and turns it into a percentage for both
	 * bars. It sends each quartile beacon once and stops at full duration, completion, close or
	 * cancel.
	 */
	private class VideoProgressTracker extends AsyncTask<Void, Integer, Void> {
		
		int duration = 0;
		int current = 0;
		
	    @Override
	    protected Void doInBackground(Void... params) {
	        do {
	            try {
	                duration = (int)mAdUnit.durationInSeconds;
	                current = mVideoView.getCurrentPosition();
	                // position in ms divided by (seconds * 10) gives percent played
	                int progress = current / (duration * 10);
	                publishProgress(progress);

	                // Several thresholds can pass in one iteration if the position jumps, for
	                // example after a slow poll, and then each beacon goes out in order.
	                if (progress >= 25 && !mSentFirstQuartile && !mProgressTrackerCancelled) {
	                	mSentFirstQuartile = true;
	                	sendRequestForEvent("firstQuartile");
	                } 
	                if (progress >= 50 && !mSentMidPoint && !mProgressTrackerCancelled) {
	                	mSentMidPoint = true;
	                	sendRequestForEvent("midpoint");
	                }
	                if (progress >= 75 && !mSentThirdQuartile && !mProgressTrackerCancelled) {
	                	mSentThirdQuartile = true;
	                	sendRequestForEvent("thirdQuartile");
	                } 
	                 
	                // Polling stops when playback reaches the full duration, the video completes
	                // (it may end just short of its advertised duration) or the ad is closing.
	                // Clearing mIsPlayingVideo lets startVideo run again.
	                if (progress >= 100 || mHasCompleted) {
	                	mIsPlayingVideo = false;
	                    break;
	                }
	                if (mIsClosingAd) {
	                	mIsPlayingVideo = false;
	                    break;
	                }
	                
	            } catch (Exception e) {
	            }
	            
	        } while (mProgressBarPortrait.getProgress() <= 100 && !mProgressTrackerCancelled); 
	        return null;
	    }

	    /**
	     * Runs on the UI thread. It applies the value to both bars so whichever one is visible
	     * after a rotation is already current.
	     */
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	try {
	    		super.onProgressUpdate(values);
	    		mProgressBarPortrait.setProgress(values[0]);
	            mProgressBarLandscape.setProgress(values[0]);
	        } catch (Exception e) {
	        	TSUtils.handleException(e, mAdInstance);
	        }
	    }
	}
	
	
	@SuppressLint("InlinedApi")
	private void setupProgressViewLayout() {
		try{
			
			
			// The screen size arrives as a "WxH" string. The toolbar height is one eighth of the
			// height in portrait or of the width in landscape, times TSUtils.getDensity: for
			// example 800 / 8 = 100, times a factor of 2, gives 200 px.
			String[] dimensionsArray = TSUtils.getScreenWidthAndHeight(this).split("x");
			int screenWidth = Integer.parseInt(dimensionsArray[0]);
			int screenHeight = Integer.parseInt(dimensionsArray[1]);
			
			RelativeLayout.LayoutParams progressViewLayoutParams;
			if (TSUtils.isOrientationPortrait(this)) {
				progressViewLayoutParams =  new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, (int) (TSUtils.getDensity(this) * (screenHeight / 8.0f))  );
			} else {
				progressViewLayoutParams =  new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, (int) (TSUtils.getDensity(this) * (screenWidth / 8.0f))  );
			}
			
			progressViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			mToolBar.setLayoutParams(progressViewLayoutParams);
		} catch(Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}
	
	@SuppressLint("InlinedApi")
	private void setupVideoView() {
		try{
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
			relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			relParams.addRule(RelativeLayout.CENTER_VERTICAL);
			mVideoView.setLayoutParams(relParams);
			
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}
	@SuppressLint("InlinedApi")
	private void setupTimeLabel() {
		try{
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT ); 
			RelativeLayout.LayoutParams relParamsLandscape = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );  
			
			String[] dimensionsArray = TSUtils.getScreenWidthAndHeight(this).split("x");
			int screenWidth = Integer.parseInt(dimensionsArray[0]);
			int screenHeight = Integer.parseInt(dimensionsArray[1]);
			
			relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			relParamsLandscape.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relParamsLandscape.addRule(RelativeLayout.CENTER_VERTICAL);
			
			// Each twin reads the opposite screen dimension in each orientation, so where the
			// reported size follows the orientation both are sized for their own orientation and
			// rotation only swaps visibility. The label is placed 100 px (portrait) or 180 px
			// (landscape) left of the half-width point.
			if (TSUtils.isOrientationPortrait(this)) {
				relParams.setMargins((int) (TSUtils.getDensity(this) * (screenWidth / 2.0f)) - 100, 0, 0, 0);
				relParamsLandscape.setMargins((int) (TSUtils.getDensity(this) * (screenHeight / 2.0f)) - 180, 0, 0, 0);
			} else {
				relParams.setMargins((int) (TSUtils.getDensity(this) * (screenHeight / 2.0f)) - 100, 0, 0, 0);
				relParamsLandscape.setMargins((int) (TSUtils.getDensity(this) * (screenWidth / 2.0f)) - 180, 0, 0, 0);
			}
			
			mTimeLabel.setLayoutParams(relParams);
			mTimeLabelLandscape.setLayoutParams(relParamsLandscape);
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}
	
	private void setupProgressBar() {
		try {
			// The bar is 10 dp tall, for example ceil(10 × 2.0) = 20 px at density 2.0. Its width
			// is half the chosen dimension minus 160 or 240 px, and the left margin is 40 px.
			int heightPx = (int) Math.ceil(10 * mLogicalDensity);
			String[] dimensionsArray = TSUtils.getScreenWidthAndHeight(this).split("x");
			int screenWidth = Integer.parseInt(dimensionsArray[0]);
			int screenHeight = Integer.parseInt(dimensionsArray[1]);
			
			RelativeLayout.LayoutParams relParamsPortrait;
			RelativeLayout.LayoutParams relParamsLandscape;
			
			if (TSUtils.isOrientationPortrait(this)) {
				relParamsPortrait = new RelativeLayout.LayoutParams( (int) (TSUtils.getDensity(this) * (screenWidth / 2.0f)) - 160 , heightPx ); 
				relParamsLandscape = new RelativeLayout.LayoutParams( (int) (TSUtils.getDensity(this) * (screenHeight / 2.0f)) - 240 , heightPx ); 
			} else {
				relParamsPortrait = new RelativeLayout.LayoutParams( (int) (TSUtils.getDensity(this) * (screenHeight / 2.0f)) - 160 , heightPx );
				relParamsLandscape = new RelativeLayout.LayoutParams( (int) (TSUtils.getDensity(this) * (screenWidth / 2.0f)) - 240 , heightPx );
			}
			
			relParamsPortrait.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relParamsPortrait.addRule(RelativeLayout.CENTER_VERTICAL);
			relParamsPortrait.setMargins(40, 0, 0, 0);
			
			relParamsLandscape.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relParamsLandscape.addRule(RelativeLayout.CENTER_VERTICAL);
			relParamsLandscape.setMargins(40, 0, 0, 0);
			
			mProgressBarPortrait.setLayoutParams(relParamsPortrait);
			mProgressBarLandscape.setLayoutParams(relParamsLandscape);
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}
	
	/**
	 * Looks up the URLs registered for an event name and pings each one. An event the ad unit has
	 * no entry for is skipped quietly. The tracker calls this from its background thread as well.
	 */
	private void sendRequestForEvent(String event) {
		try {
			List<String> eventUrls = mAdUnit.trackingEvents.get(event);
			if (eventUrls == null) {
				return;
			} 
			for (String curUrl : eventUrls) {
				mPinger.sendBeacon(curUrl);
			}
		} catch(Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
		
	}
	
	/**
	 * Example: 75 gives 1 minute and 15 seconds, so "01:15"; 5 gives "00:05". Minutes are not
	 * capped, so 600 gives "10:00". Any exception returns an empty string.
	 */
	String getRemainingTimeLabel(int seconds) {
		try{
			int minutes = seconds / 60;
			int secondsPart = seconds - (minutes * 60);
			String mins = (minutes >= 10) ? (minutes + "") : ("0" + minutes);
			String sec = (secondsPart >= 10) ? (secondsPart + "") : ("0" + secondsPart);
			return (mins + ":" + sec);
		} catch (Exception e){
			TSUtils.handleException(e, mAdInstance);
			return "";
		}
	}
	
	/**
	 * Does nothing while a play is in progress. It resets the quartile and completion flags so a
	 * replay can send those events again, and it hides the end-card buttons. On a replay the video
	 * is already prepared, so onPrepared does not run again: the countdown and the progress
	 * tracker restart here.
	 */
	void startVideo() {
		try{
			if (!mIsPlayingVideo) {
				mIsPlayingVideo = true;
		        mVideoView.start();
		        mSentFirstQuartile = false;
		        mSentThirdQuartile = false;
		        mSentMidPoint = false;
		        mHasCompleted = false;
		        
		        mCenterCtaButton.setVisibility(View.INVISIBLE);
		        mReplayButton.setVisibility(View.INVISIBLE);
		        mVideoView.setVisibility(View.VISIBLE);
		        // On the first play this is still null and onPrepared does the starting.
		        // Cancelling before starting resets the countdown to the full duration even if the
		        // previous count has not finished.
		        if (mMediaPlayer != null) {
		        	mCountDownTimer.cancel();
		        	mCountDownTimer.start();
		        	new VideoProgressTracker().execute();
		        }
		        TSUtils.printDebugLog("starting video and tracking");
			}
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}
	
	@SuppressLint("NewApi")
	void setupCloseButton() {
		try{
			// Width and height come from the ad unit's close-button attributes in
			// density-independent units and are scaled by TSUtils.getDensity.
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams((int) (mAdUnit.closeButtonAttributes.mWidth * TSUtils.getDensity(this)), (int) (mAdUnit.closeButtonAttributes.mHeight * TSUtils.getDensity(this)));
			relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mCloseButton.setLayoutParams(relParams);
			
			mCloseButton.setVisibility(View.INVISIBLE);
			
			
			// The number selects which stock image TSUtils applies; the mute and replay buttons
			// use other numbers.
			TSUtils.setButtonBackground(this, mCloseButton, 1);
			
			mCloseButton.setContentDescription("Close Vast");
			
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					closeAd(); 
				}
			});
			
			// the close button appears after the configured wait time
			Handler skipButtonTimeoutHandler = new Handler();
	        skipButtonTimeoutHandler.postDelayed(new Runnable(){
	            @Override
	            public void run(){
	            	try{
	            		mCloseButton.setVisibility(View.VISIBLE);
	            	} catch (Exception e) {
	            		TSUtils.handleException(e, mAdInstance);
	            	}
	            }
	        }, mAdUnit.closeButtonAttributes.mWaitTime * 1000);
	        
		} catch(Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
        
        
	}
	
	@SuppressLint("NewApi")
	void setupMuteButton() {
		try{
			// Uses the close button's size but is pinned to the top-left corner.
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams((int) (mAdUnit.closeButtonAttributes.mWidth * TSUtils.getDensity(this)), (int) (mAdUnit.closeButtonAttributes.mHeight * TSUtils.getDensity(this)));
	
			relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mMuteButton.setLayoutParams(relParams);
			
			if (mMuted) {
				TSUtils.setButtonBackground(this, mMuteButton, 3);
				mMuteButton.setContentDescription("Mute Off");
			} else {
				TSUtils.setButtonBackground(this, mMuteButton, 4);
				mMuteButton.setContentDescription("Mute On");
			}
			
			// Each tap sends "unmute" or "mute" before flipping the state, and then changes the
			// image and the player volume to match.
			mMuteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					try{
						if(mMediaPlayer != null) { // not set until the video is prepared
							if (mMuted) {
								sendRequestForEvent("unmute");
								mMuted = false;
								TSUtils.setButtonBackground(TSVastActivity.this, mMuteButton, 4);
								mMediaPlayer.setVolume(1, 1);
							} else {
								sendRequestForEvent("mute");
								mMuted = true;
								TSUtils.setButtonBackground(TSVastActivity.this, mMuteButton, 3);
								mMediaPlayer.setVolume(0, 0);
							}
						}
					} catch (Exception ex) {
						// error when video isn't running anymore
						TSUtils.printDebugLog("volume control pressed after video play is off");
					}
				}
			});
		} catch(Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
        
	}
	
	@Override
	void closeAd() {
		try{
			if (!mIsClosingAd && !mIsShowingAnotherActivity) {
				mIsClosingAd = true;
				sendRequestForEvent("close");
				
				if (!mHasCompletedOnce) {
					sendVideoBroadcast("TS_VIDEO_SKIPPED");
				} 
				
				if (mShouldBroadcastDismiss) {
					TSUtils.sendActivityDismissIntent(getApplicationContext(), mAdUnitId);
				}
				
				setResult(RESULT_OK, new Intent());
				mVideoView.stopPlayback();
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
				}
				
				finish();
			}
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
		
		

	}
	
	 /**
	  * Goes through LocalBroadcastManager, so only receivers registered in this app's process see
	  * it. The extras carry the event name and this ad unit's id.
	  */
	 void sendVideoBroadcast(String message) {
	        Intent broadcastIntent = new Intent("com.lanvaza.publisher.VIDEO");
	        broadcastIntent.putExtra("TS_MESSAGE", message);
	        broadcastIntent.putExtra("TS_AD_UNIT_ID", mAdUnitId);
	        
	        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
	 }
	
	
	/**
	 * Shared by all three CTA buttons. Cancelling the tracker first keeps any more quartile
	 * beacons from going out once playback is stopped. The click beacons are sent before the flag
	 * that blocks closeAd is set and the link is resolved.
	 */
	void ctaButtonClicked() {
		try{
			mProgressTrackerCancelled = true;
			mVideoView.stopPlayback();
			if (mCountDownTimer != null) {
				mCountDownTimer.cancel();
			}
			mPinger.sendBeacon(mAdUnit.lanvaZaClickUrl);
			for (String clickTrackingUrl : mAdUnit.clickTrackingUrls) {
				mPinger.sendBeacon(clickTrackingUrl);
			}
			
			mIsShowingAnotherActivity = true;
			
			showProgressDialog();
			Intent intent = TSUtils.getIntentForClick(this, mAdInstance, mAdUnit.clickThroughUrl, false, mAdUnitId);
			// Request code 2 ties this launch to onActivityResult, which clears the flag set above
			// and closes the ad.
			TSLinkResolver.getInstance().resolveUrlString(this, intent, new TSInterstitialActivity.OnClickActivityRunnable(intent, 2)); // request code 2 is handled in onActivityResult
		} catch(Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
		
		
	}
	@Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other request code is ignored, and the superclass implementation is not called.
        if (2 == requestCode) { // the click activity has returned, so close the ad
        	mIsShowingAnotherActivity = false;
            closeAd();
        }
    }
	
	@SuppressLint("NewApi")
	void setupCenterCtaButton() {
		try{
			// A fixed 200 × 50 dp box in the centre. Color.parseColor throws on a text color
			// string it cannot parse, which skips the rest of this setup, including the click
			// listener.
			int widthPx = (int) Math.ceil(200 * mLogicalDensity);
			int heightPx = (int) Math.ceil(50 * mLogicalDensity);
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(widthPx, heightPx);
			
			relParams.addRule(RelativeLayout.CENTER_VERTICAL);
			relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mCenterCtaButton.setLayoutParams(relParams);
			mCenterCtaButton.setText(mCtaSpanString);
			mCenterCtaButton.setTextColor(Color.parseColor(mAdUnit.ctaTextColorString));
			mCenterCtaButton.setTextSize(16);
			mCenterCtaButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					ctaButtonClicked();
				}
			});
			
			GradientDrawable gdDefault = new GradientDrawable();
			gdDefault.setCornerRadius(mAdjustedCornerRadius);
			gdDefault.setStroke( mAdjustedStroke, Color.parseColor(mAdUnit.ctaTextColorString) ); 
			TSUtils.setButtonBackground(mCenterCtaButton, gdDefault);

		} catch(Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}	
        
	}
	
	@SuppressLint("NewApi")
	void setupToolBarCtaButtons() {
		try{
			// Both toolbar buttons are 50 dp tall, are right-aligned with a 40 px right margin,
			// and are half the chosen screen dimension minus 60 (portrait) or 140 (landscape) px
			// wide.
			int moreInfoHeightDp = 50;
			int moreInfoHeightPx = (int) Math.ceil(moreInfoHeightDp * mLogicalDensity);
			String[] dimensionsArray = TSUtils.getScreenWidthAndHeight(this).split("x");
			int screenWidth = Integer.parseInt(dimensionsArray[0]);
			int screenHeight = Integer.parseInt(dimensionsArray[1]);
			
			RelativeLayout.LayoutParams relParams;
			RelativeLayout.LayoutParams relParamsLandscape;
			
			if (TSUtils.isOrientationPortrait(this)) {
				relParams = new RelativeLayout.LayoutParams((int) (TSUtils.getDensity(this) * (screenWidth / 2.0f)) - 60 , moreInfoHeightPx ); 
				relParamsLandscape = new RelativeLayout.LayoutParams((int) (TSUtils.getDensity(this) * (screenHeight / 2.0f)) - 140 , moreInfoHeightPx ); 
			} else {
				relParams = new RelativeLayout.LayoutParams((int) (TSUtils.getDensity(this) * (screenHeight / 2.0f)) - 60 , moreInfoHeightPx ); 
				relParamsLandscape = new RelativeLayout.LayoutParams((int) (TSUtils.getDensity(this) * (screenWidth / 2.0f)) - 140 , moreInfoHeightPx ); 
			}
			
			
			relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			relParamsLandscape.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			relParams.setMargins(0, 0, 40, 0);
			
			
			relParamsLandscape.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relParamsLandscape.addRule(RelativeLayout.CENTER_VERTICAL);
			relParamsLandscape.setMargins(0, 0, 40, 0);
			
			mToolBarCtaButtonPortrait.setLayoutParams(relParams);
			mToolBarCtaButtonPortrait.setText(mCtaSpanString);
			mToolBarCtaButtonPortrait.setTextColor(Color.parseColor(mAdUnit.ctaTextColorString));
			
			mToolBarCtaButtonLandscape.setLayoutParams(relParamsLandscape);
			mToolBarCtaButtonLandscape.setText(mCtaSpanString);
			mToolBarCtaButtonLandscape.setTextColor(Color.parseColor(mAdUnit.ctaTextColorString));
			
			mToolBarCtaButtonPortrait.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					ctaButtonClicked();
				}
			});
			
			mToolBarCtaButtonLandscape.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					ctaButtonClicked();
				}
			});
			// A single outline drawable is built from the pixel stroke and corner values from
			// onCreate and set on both toolbar buttons.
			GradientDrawable gdDefault = new GradientDrawable();
			gdDefault.setCornerRadius(mAdjustedCornerRadius);
			gdDefault.setStroke( mAdjustedStroke, Color.parseColor(mAdUnit.ctaTextColorString) ); 
			TSUtils.setButtonBackground(mToolBarCtaButtonPortrait, gdDefault);
			TSUtils.setButtonBackground(mToolBarCtaButtonLandscape, gdDefault);
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
       
	}
	
	@SuppressLint("NewApi")
	void setupReplayButton() {
		try{
			// Same size as the close button. The left margin of one button height (scaled) plus 20
			// px sets it beside the mute button at the top left.
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams((int) (mAdUnit.closeButtonAttributes.mWidth * TSUtils.getDensity(this)), (int) (mAdUnit.closeButtonAttributes.mHeight * TSUtils.getDensity(this)));
			relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			relParams.setMargins((int) ((mAdUnit.closeButtonAttributes.mHeight * TSUtils.getDensity(this)) +  20), 0, 0, 0);
			
			mReplayButton.setLayoutParams(relParams);
			
			TSUtils.setButtonBackground(this, mReplayButton, 5);
			
			mReplayButton.setContentDescription("Replay");
			
			mReplayButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					try{
						// Restores the video and the progress bar and time label for the current
						// orientation before replaying. startVideo does nothing if the tracker has
						// not yet cleared mIsPlayingVideo from the last play.
						if (!TSUtils.isOrientationPortrait(TSVastActivity.this)) {
							mVideoView.setVisibility(RelativeLayout.VISIBLE);
							mProgressBarLandscape.setVisibility(View.VISIBLE);
							mTimeLabelLandscape.setVisibility(View.VISIBLE);
							mProgressBarPortrait.setVisibility(View.INVISIBLE);
							mTimeLabel.setVisibility(View.INVISIBLE);
						} else {
							mVideoView.setVisibility(RelativeLayout.VISIBLE);
							mProgressBarPortrait.setVisibility(View.VISIBLE);
							mTimeLabel.setVisibility(View.VISIBLE);
							mProgressBarLandscape.setVisibility(View.INVISIBLE);
							mTimeLabelLandscape.setVisibility(View.INVISIBLE);
						}
						
						startVideo();  
					} catch(Exception e) {
						TSUtils.handleException(e, mAdInstance);
					}
				}
			});

		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}

	
	@SuppressLint("InlinedApi")
	private RelativeLayout.LayoutParams getRelativeLayoutParams(){

		// Fills the parent and pins all four edges; used for the root layout.
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		return relativeParams;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try{
			super.onConfigurationChanged(newConfig);
			
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mProgressBarLandscape.setVisibility(View.VISIBLE);
	            mProgressBarPortrait.setVisibility(View.INVISIBLE);
	            mToolBarCtaButtonLandscape.setVisibility(View.VISIBLE);
	            mToolBarCtaButtonPortrait.setVisibility(View.INVISIBLE);
	            mTimeLabelLandscape.setVisibility(View.VISIBLE);
	            mTimeLabel.setVisibility(View.INVISIBLE);
			} else {
				mProgressBarPortrait.setVisibility(View.VISIBLE);
	            mProgressBarLandscape.setVisibility(View.INVISIBLE);
	            mToolBarCtaButtonLandscape.setVisibility(View.INVISIBLE);
	            mToolBarCtaButtonPortrait.setVisibility(View.VISIBLE);
	            mTimeLabelLandscape.setVisibility(View.INVISIBLE);
	            mTimeLabel.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
		
	    
	}
	
}
