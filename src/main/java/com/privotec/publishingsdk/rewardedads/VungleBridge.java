/*
 * Connects the Vungle SDK singleton to the shared provider delegate. init starts the SDK with the
 * application id and installs a VungleDelegate as its event listener. Readiness is read straight
 * from isAdPlayable, showAd plays an ad, and pause and resume are forwarded to the SDK.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleBridge extends AdsProviderBridgeImpl {

    private static final String TAG = VungleBridge.class.getSimpleName();
    /**
     * Singleton fetched when the bridge is constructed, before init runs.
     */
    final VunglePub vunglePub = VunglePub.getInstance();
    private VungleDelegate vungleDelegate = null;

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
        mEnabled = true;
        String vungleId = keys.getString("vungleApplicationId");
        vunglePub.init(activity, vungleId);
        vungleDelegate = new VungleDelegate(delegate);
        mProviderDelegate = vungleDelegate;
        // Installs vungleDelegate as the only entry in the listener array passed to the SDK.
        vunglePub.setEventListeners(new EventListener[]{vungleDelegate});
    }

    @Override
    public boolean isAdReady() {
        boolean retval = false;
        // Unlike internalIsAdReady, this check respects the bridge's mEnabled flag.
        if (mEnabled) {
            retval = vunglePub.isAdPlayable();
        }
        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd() {
        if(isAdReady())
        {
            Log.d(TAG, "showAd.");
            vunglePub.playAd();
            return true;
        }
        return false;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        vunglePub.onResume();
    }

    @Override
    public void onPaused() {
        vunglePub.onPause();
    }

    @Override
    public String getName() {
        return AdsProviderDelegate.PROVIDER_VUNGLE;
    }

    @Override
    public boolean internalIsAdReady() {
        return vunglePub.isAdPlayable();
    }
}
