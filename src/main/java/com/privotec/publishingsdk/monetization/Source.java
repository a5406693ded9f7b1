/*
 * Abstract base for a monetization source that keeps per-session display counters and reacts to
 * network changes. The public constructor stores the app info, seeds the counters (first display
 * at session 1, none shown yet, no configured limit) and registers a connectivity broadcast
 * receiver on the app's activity. That receiver caches the network state and calls
 * connectionRestored or connectionLost. Subclasses supply showing, closing, enabling, location
 * readiness and back-button reporting. The location and source arguments of the counter accessors
 * are ignored here, so one set of counters serves every location.
 */
package com.privotec.publishingsdk.monetization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.Map;
import java.util.Set;

public abstract class Source extends AppLifeCycleDelegate {
	/**
	 * Holds the latest network state written by the connectivity receiver; it stays false until
	 * the receiver first runs.
	 */
	protected boolean[] mConnectivity = {false};
	
	protected Boolean mFirstConfigurationFetched;
	
	protected boolean mEnabled;
	
	public int mFirstDisplayAtSession;
	public int mTotalNumOfAppearancesInSession;
	public int mConfiguredNumOfAppearancesInSession;
	
	private PublishingSDKAppInfo mAppInfo;
	
	/**
	 * Sets only mEnabled: mAppInfo stays null, no receiver is registered, and the counters start
	 * at zero instead of the defaults set below.
	 */
	protected Source() {
		mEnabled = true;
	}
	
	public Source(PublishingSDKAppInfo appInfo) {
		mEnabled = true;
		mAppInfo = appInfo;
		mFirstDisplayAtSession = 1;
		mTotalNumOfAppearancesInSession = 0;
		// Integer.MAX_VALUE means no limit on appearances per session until a configuration sets
		// one.
		mConfiguredNumOfAppearancesInSession = Integer.MAX_VALUE;
		mFirstConfigurationFetched = true;

		initConnectivityManager();
	}
	
	public abstract boolean show(final String source);
	public abstract boolean close();
	
	public abstract void enable(boolean enabled);
	public boolean isEnabled() {
		return mEnabled;
	}
	public abstract boolean isClosedByBackButton();
	
	private void initConnectivityManager() {
		mAppInfo.getActivity().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Re-reads availability instead of reading the intent extras, then calls exactly
				// one of the two hooks.
				mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());
				if ( mConnectivity[0] ) {  
					connectionRestored();
				}
				else {  
					connectionLost();
				}
			}

		}, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}
	
	/**
	 * No-op hooks that subclasses override to react to connectivity changes; the receiver invokes
	 * them from its onReceive.
	 */
	protected void connectionRestored() {};
	protected void connectionLost() {};

	public int getFirstDisplayAtSession(String location) {
		return (mFirstDisplayAtSession);
	}

	public void setFirstDisplayAtSession(int firstDisplayAtSession, String source) {
		mFirstDisplayAtSession = firstDisplayAtSession;
	}

	public int getConfiguredNumOfAppearancesInSession(String location) {
		return (mConfiguredNumOfAppearancesInSession);
	}

	public void setConfiguredNumOfAppearancesInSession(int configuredNumOfAppearancesInSession, String source) {
		mConfiguredNumOfAppearancesInSession = configuredNumOfAppearancesInSession;
	}

	public int getTotalNumOfAppearancesInSession(String location) {
		return (mTotalNumOfAppearancesInSession);
	}

	public void incrementTotalNumOfAppearancesInSession(String source) {
		mTotalNumOfAppearancesInSession++;
	}

	public void resetTotalNumOfAppearancesInSession(String source) {
		mTotalNumOfAppearancesInSession = 0;
	}
	
	public abstract boolean isLocationReady(final String location);

	/**
	 * The default location hooks do nothing and getLocations returns null, so callers must handle
	 * null for sources that don't override them.
	 */
	public void setLocations(Map<String, Set<String>> locations) {
	};
	
	public Set<String> getLocations() {
		return null;
	};

	public void clearLocations() {
	};
}
