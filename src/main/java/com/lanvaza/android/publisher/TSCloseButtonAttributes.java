/*
 * Carries a close button's size, wait time, position and image URL between components as a
 * Parcelable.
 */
package com.lanvaza.android.publisher;

import android.os.Parcel;
import android.os.Parcelable;

/* Used to hold all the information from our close buttons
 */
public class TSCloseButtonAttributes implements Parcelable {

	int mWidth, mHeight, mWaitTime, mX, mY;
	String mImageUrl;

	TSCloseButtonAttributes(int width, int height, int waitTime, int x, int y, String imageUrl) {
		this.mWidth = width;
		this.mHeight = height;
		this.mWaitTime = waitTime;
		this.mX = x;
		this.mY = y;
		this.mImageUrl = imageUrl;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor exactly: height, width, wait time, x, y,
	 * then the URL. Because all of these are plain ints, swapping any two would silently mix up
	 * the values.
	 */
	public void writeToParcel(Parcel pc, int flags) {
		try {
			pc.writeInt(this.mHeight);
			pc.writeInt(this.mWidth);
			pc.writeInt(this.mWaitTime);
			pc.writeInt(this.mX);
			pc.writeInt(this.mY);
			pc.writeString(this.mImageUrl);

		} catch (Exception e) {
			TSUtils.handleException(e);
		}
	}

	/**
	 * Android needs this public static CREATOR to rebuild instances from a Parcel; it hands the
	 * work to the Parcel constructor.
	 */
	public static final Parcelable.Creator<TSCloseButtonAttributes> CREATOR = new Parcelable.Creator<TSCloseButtonAttributes>() {

		@Override
		public TSCloseButtonAttributes createFromParcel(Parcel pc) {
			return new TSCloseButtonAttributes(pc);
		}

		@Override
		public TSCloseButtonAttributes[] newArray(int size) {
			return new TSCloseButtonAttributes[size];
		}
	};

	public TSCloseButtonAttributes(Parcel pc) {
		try {
			this.mHeight = pc.readInt();
			this.mWidth = pc.readInt();
			this.mWaitTime = pc.readInt();
			this.mX = pc.readInt();
			this.mY = pc.readInt();
			this.mImageUrl = pc.readString();
		} catch (Exception e) {
			TSUtils.handleException(e);
		}
	}
}
