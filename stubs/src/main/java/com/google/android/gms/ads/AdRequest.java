// Stand-in for Google Mobile Ads' AdRequest and its Builder.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final boolean mChildDirected;

    private AdRequest(boolean childDirected) {
        mChildDirected = childDirected;
    }

    public static final class Builder {
        private boolean mChildDirected;

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            mChildDirected = childDirected;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(mChildDirected);
        }
    }
}
