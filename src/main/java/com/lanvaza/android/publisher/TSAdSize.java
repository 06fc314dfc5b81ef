/*
 * Holds a banner's width and height, both fixed once in the constructor.
 */
package com.lanvaza.android.publisher;

/**
 * Banner size in dp.
 */
class TSAdSize {
	private final int mWidth;
	private final int mHeight;

	TSAdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	int getWidth() {
		return mWidth;
	}

	int getHeight() {
		return mHeight;
	}
}
