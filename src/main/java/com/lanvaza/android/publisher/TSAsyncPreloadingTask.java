package com.lanvaza.android.publisher;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one URL into the cache of an ad unit: execute(url, adUnitId). The listener hears
 * onFinish on the main thread once the download was tried, whether or not it worked.
 */
class TSAsyncPreloadingTask extends AsyncTask<String, Void, Void> {

	interface LanvaZaAdsAsyncPreloadingTaskListener {
		void onFinish();
	}

	private final Context mContext;
	private final LanvaZaAdsAsyncPreloadingTaskListener mListener;

	TSAsyncPreloadingTask(Context context, LanvaZaAdsAsyncPreloadingTaskListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		String url = params[0];
		try {
			TSUtils.printDebugLog("Preloading " + url);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			InputStream in = new URL(url).openStream();
			try {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1; ) {
					data.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			TSCacheManager.cacheData(mContext, data.toByteArray(), TSUtils.getFileNameFromUrl(url), params[1]);
		} catch (Exception e) {
			TSUtils.printDebugLog("Preloading failed for " + url + ": " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mListener != null)
			mListener.onFinish();
	}
}
