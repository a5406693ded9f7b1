/*
 * Interstitial ad source: show, stop, cache an ad, and give its name.
 */
package com.privotec.publishingsdk.services;

public interface InterstitialsAdsProviders {
	
	void show();
	void stopAds();
	String getName();
	boolean cacheAd();
}
