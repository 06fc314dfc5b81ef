package com.lanvaza.android.publisher;

// Internal holder for the fields of a native ad
class TSNativeAdData {
    String mTitle;
    String mText;
    String mIcon;
    String mImage;
    String mSponsorName;
    String mCtaText;
    /**
     * Boxed Double, so it can be null when no rating is set.
     */
    Double mStarRating;
}
