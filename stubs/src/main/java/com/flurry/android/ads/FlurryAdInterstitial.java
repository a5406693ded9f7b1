// Stand-in for the Flurry ads SDK's interstitial (its package is served only as an .aar). A fetch
// for a non-empty ad space reports onFetched, posted to the main looper, and otherwise a fetch
// error; displaying reports the display, a completed video and the close.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FlurryAdInterstitial {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mAdSpace;
    private FlurryAdInterstitialListener mListener;
    private boolean mReady;

    public FlurryAdInterstitial(Context context, String adSpace) {
        mAdSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        mListener = listener;
    }

    public void fetchAd() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = mAdSpace != null && !mAdSpace.trim().isEmpty();
                if (mReady) {
                    mListener.onFetched(FlurryAdInterstitial.this);
                } else {
                    mListener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH, 0);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void displayAd() {
        if (!mReady) {
            return;
        }
        mReady = false;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisplay(FlurryAdInterstitial.this);
                mListener.onVideoCompleted(FlurryAdInterstitial.this);
                mListener.onClose(FlurryAdInterstitial.this);
            }
        });
    }
}
