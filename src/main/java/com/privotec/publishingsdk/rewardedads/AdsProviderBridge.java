/*
 * Contract that every rewarded-ad provider bridge meets: one init with the shared delegate,
 * configuration keys and activity, then readiness checks, showing, lifecycle hooks and
 * key-validity changes through update.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public interface AdsProviderBridge {
	public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity);
	public boolean isAdReady();
	public boolean showAd();
	public void onResume(AppLifeCycleResumeState resumeState);
	public void onPaused();
	public void update(boolean validKey, String provider);
	public String getName();
}
