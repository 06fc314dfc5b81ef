/*
 * Preloads an interstitial's video and image, and only then reports it as loaded and shows it with
 * TSClickVideoActivity. requestInterstitial starts one TSAsyncPreloadingTask per resource URL, and
 * each task calls onFinish when it is done. Once every task has reported, the listener receives
 * onInterstitialLoaded. showInterstitial then swaps in local file URIs for whatever reached the
 * cache.
 */
package com.lanvaza.android.publisher;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TSClickVideoInterstitial extends TSInterstitial
		implements TSAsyncPreloadingTask.LanvaZaAdsAsyncPreloadingTaskListener {

	private String mMediaUrl;
	private String mImageUrl;
	private List<String> mFileUrls;
	/**
	 * Counts finished preload tasks; it is reset on each request, so a repeated request starts
	 * again from zero.
	 */
	private int mNumberOfResourcesTried;

	@Override
	public void requestInterstitial(Map<String, Object> extras) {
		try {
			mNumberOfResourcesTried = 0;
			mFileUrls = new ArrayList<String>();
			mMediaUrl = mAdInstance.getSingleAdUnit().mediaFileUrl;
			mImageUrl = TSUtils.getResourceURLFromHtml(mAdInstance.getSingleAdUnit().html);
			mFileUrls.add(mMediaUrl);
			mFileUrls.add(mImageUrl);

			for (String fileUrl : mFileUrls) {
				new TSAsyncPreloadingTask(mContext, this).execute(fileUrl, mAdUnitId);
			}
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}

	@Override
	public void showInterstitial() {
		try {
			// Replace URLs with downloaded files
			String imageName = TSUtils.getFileNameFromUrl(mImageUrl);
			if (TSCacheManager.checkFileExist(mContext, imageName, mAdUnitId)) {
				mAdInstance.getSingleAdUnit().html = TSUtils.replaceImageURLWithFilePath(
						mAdInstance.getSingleAdUnit().html,
						Uri.fromFile(TSCacheManager.retrieveData(mContext, imageName, mAdUnitId)).toString());
			}

			String videoFileName = TSUtils.getFileNameFromUrl(mMediaUrl);
			if (TSCacheManager.checkFileExist(mContext, videoFileName, mAdUnitId)) {
				mAdInstance.getSingleAdUnit().mediaFileUrl = Uri.fromFile(
						TSCacheManager.retrieveData(mContext, videoFileName, mAdUnitId)).toString();
			}
			showInterstitial(TSClickVideoActivity.class);
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}

	@Override
	public void onFinish() {
		try {
			mNumberOfResourcesTried += 1;
			// Fires once, when the count reaches the list size (2 here), whether or not each
			// download succeeded; a file that failed keeps its remote URL in showInterstitial.
			if (mNumberOfResourcesTried == mFileUrls.size()) {
				// We tried to get all resources from the ad
				if (mInterstitialListener != null) {
					mInterstitialListener.onInterstitialLoaded();
				}
			}
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}

}
