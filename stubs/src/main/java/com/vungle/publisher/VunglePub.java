// Stand-in for the Vungle SDK (an ad SDK is not rebuilt here). Started with a non-empty app id,
// an ad is playable, reported through onAdPlayableChanged posted to the main looper; otherwise
// onAdUnavailable. Playing reports the start, a completed view and the end.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
    private static final VunglePub sInstance = new VunglePub();
    private static final int VIDEO_MILLIS = 15000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private EventListener[] mListeners = new EventListener[0];
    private boolean mPlayable;

    public static VunglePub getInstance() {
        return sInstance;
    }

    public void init(Context context, final String appId) {
        mPlayable = appId != null && !appId.trim().isEmpty();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : mListeners) {
                    if (mPlayable) {
                        listener.onAdPlayableChanged(true);
                    } else {
                        listener.onAdUnavailable("no app id");
                    }
                }
            }
        });
    }

    public void setEventListeners(EventListener[] listeners) {
        mListeners = listeners;
    }

    public boolean isAdPlayable() {
        return mPlayable;
    }

    public void playAd() {
        if (!mPlayable) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : mListeners) {
                    listener.onAdStart();
                    listener.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
                    listener.onAdEnd(false);
                }
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
