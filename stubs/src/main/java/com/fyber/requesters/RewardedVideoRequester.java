// Stand-in for the Fyber SDK's rewarded video requester: with the SDK started on a non-empty app
// id, a request answers onAdAvailable, posted to the main looper, with the intent that plays the
// video; otherwise onRequestError. The video's result comes back to the game's onActivityResult.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;

public class RewardedVideoRequester {
    public static final String ACTION_PLAY = "com.fyber.ads.videos.PLAY";

    private final RequestCallback mCallback;

    private RewardedVideoRequester(RequestCallback callback) {
        mCallback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester notifyUserOnCompletion(boolean notify) {
        return this;
    }

    public void request(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String appId = Fyber.getAppId();
                if (appId != null && !appId.trim().isEmpty()) {
                    mCallback.onAdAvailable(new Intent(ACTION_PLAY).setPackage(context.getPackageName()));
                } else {
                    mCallback.onRequestError(RequestError.MISSING_APP_ID);
                }
            }
        });
    }
}
