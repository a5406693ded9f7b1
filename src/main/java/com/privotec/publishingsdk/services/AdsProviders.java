/*
 * Ad source contract: builds a View given a delegate, takes a key, requests ads and reports its
 * size.
 */
package com.privotec.publishingsdk.services;

import android.view.View;

public interface AdsProviders {

	View createAdView(AdsProvidersDelegate delegate);
	void requestAd();
	void setAdKey(String key);
	int getWidth();
	int getHeight();
	
}
