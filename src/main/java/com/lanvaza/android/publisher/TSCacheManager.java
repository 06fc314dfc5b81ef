package com.lanvaza.android.publisher;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files live under the app cache dir as "tpsnse/<adUnitId>/<fileName>". The size is a running
 * total kept in memory, not measured on disk, so it starts at 0 in each process.
 */
public class TSCacheManager {
	
	/**
	 * If a write would push the tracked total past this, the whole cache is wiped before writing.
	 */
	private static final long MAX_SIZE = 1024 * 1024 * 10; // 10 MB
	private static long mTotalSize = 0;

	private TSCacheManager() {
		mTotalSize = 0;
	}
	
	/*
	 * Get a sub directory to store cache files
	 */
	private static File getCacheSubFolder(Context context, String adUnitId) {
		File resultDir;
		try {
			// Creates the folder if it is missing. Returns null if anything here throws.
			resultDir = new File(context.getCacheDir() + File.separator + "tpsnse" + File.separator + adUnitId);
			if (!resultDir.exists()) {
				resultDir.mkdirs();
			}
		} catch (Exception e) {
			TSUtils.handleException(e);
			resultDir = null;
		}
		return resultDir;
	}

	
	/*
	 * Get the LanvaZa cache root directory
	 */
	private static File getTSCacheRootDir(Context context) {
		File resultDir;
		try {
			resultDir = new File(context.getCacheDir() + File.separator + "tpsnse");
			if (!resultDir.exists()) {
				resultDir.mkdirs();
			}
		} catch (Exception e) {
			TSUtils.handleException(e);
			resultDir = null;
		}
		return resultDir;
	}

	
	/*
	 * Cache data in the sub folder of the given ad unit
	 */
	static void cacheData(Context context, byte[] data, String fileName, String adUnitId) throws IOException {
		try {
			// With 9 MB tracked and a 2 MB file, 11 MB is over 10 MB, so everything is cleared
			// before the write.
			long currentSize = getDirSize(getTSCacheRootDir(context));
			// If new file would compromise the cache size, then clear cache
			if (currentSize + data.length > MAX_SIZE)
				clearEntireCache(context);

			// Resolve the sub folder after clearing, so it exists again
			File file = new File(getCacheSubFolder(context, adUnitId), fileName);

			FileOutputStream os = new FileOutputStream(file);
			try {
				os.write(data);
			} finally {
				os.flush();
				os.close();
			}
			// Increase the mTotalSize variable
			mTotalSize += data.length;
		} catch (IOException e) {
			// A partly written file would count as cached, so it is removed and the error goes to
			// the caller.
			new File(getCacheSubFolder(context, adUnitId), fileName).delete();
			throw e;
		} catch (Exception e) {
			TSUtils.handleException(e);
		}
	}

	
	/*
	 * Check if the file exists in cache
	 */
	static boolean checkFileExist(Context context, String fileName, String adUnitId) {
		try {
			if (fileName == null || fileName.length() == 0) {
				return false;
			}
			File file = new File(getCacheSubFolder(context, adUnitId), fileName);
			return file.exists();
		} catch (Exception e) {
			TSUtils.handleException(e);
			return false;
		}
	}

	
	/*
	 * Retrieve cached data
	 */
	static File retrieveData(Context context, String fileName, String adUnitId) {
		try {
			final File cacheDir = getCacheSubFolder(context, adUnitId);
			File cacheFile = new File(cacheDir, fileName);
			if (cacheFile.exists()) {
				return cacheFile;
			} else {
				TSUtils.printDebugLog("preloaded :" + fileName + " does not exist");
				return null;
			}
		} catch (Exception e) {
			TSUtils.handleException(e);
			return null;
		}
	}

	
	/*
	 * Clear everything inside our cache folder
	 */
	static void clearEntireCache(Context context) {
		try {
			// Cleanup goes one level deep: each ad-unit folder's files are deleted, then the
			// folder, then the root.
			final File[] root = getTSCacheRootDir(context).listFiles();
			for (File folder : root) {
				if (folder != null) {
					final File[] children = folder.listFiles();
					for (File child : children) {
						child.delete();
					}
					folder.delete();
				}
			} 
			File tpsnseDir = getTSCacheRootDir(context);
			if (tpsnseDir != null) {
				tpsnseDir.delete();
			}
			mTotalSize = 0;
		} catch (Exception e) {
		}
	}

	
	/*
	 * Clear only one sub folder inside the cache folder
	 */
	static void clearCacheSubFolder(Context context, String adUnitId) {
		try {
			final File[] children = getCacheSubFolder(context, adUnitId).listFiles();
			// Only this folder's files leave the tracked total; other ad units' files stay cached.
			for (File child : children) {
				mTotalSize = Math.max(0, mTotalSize - child.length());
				child.delete();
			}
		} catch (Exception e) {
		}
	}

	
	/*
	 * Returns the tracked total size of the cached data.
	 */
	private static long getDirSize(File dir){
		// The dir argument is not read. The result is the in-memory running total.
		return mTotalSize;
	}
}
