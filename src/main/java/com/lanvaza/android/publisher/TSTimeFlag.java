/*
 * Immutable time threshold: a flag is valid at any time at or after mInvalidUntil, and
 * ALWAYS_VALID uses 0.
 */
package com.lanvaza.android.publisher;

public class TSTimeFlag {

    static final TSTimeFlag ALWAYS_VALID = new TSTimeFlag(0);

    final long mInvalidUntil;

    TSTimeFlag(long invalidUntil) {
        mInvalidUntil = invalidUntil;
    }

    public boolean isValidAtTime(long time) {

        try {
            // The boundary is inclusive, so a time equal to mInvalidUntil counts as valid.
            if (time >= mInvalidUntil) {
                return true;
            } else
                return false;
        } catch (Exception e) {
            TSUtils.handleException(e);
            return false;
        }
    }
}
