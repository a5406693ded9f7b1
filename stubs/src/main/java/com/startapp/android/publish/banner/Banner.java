// Stand-in for the StartApp SDK's banner: a plain View that loads as it is made, posted to the
// main looper, when the SDK was started with non-empty ids.
package com.startapp.android.publish.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.startapp.android.publish.StartAppSDK;

public class Banner extends View {
    public Banner(Activity activity, final BannerListener listener) {
        super(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (StartAppSDK.isStarted()) {
                    listener.onReceiveAd(Banner.this);
                } else {
                    listener.onFailedToReceiveAd(Banner.this);
                }
            }
        });
    }
}
