/*
 * Checks readiness, starts playback and reports whether a rewarded ad is playing.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsService {

	public boolean isAdReady();
	public boolean showAd();	
	public boolean isAdPlaying();
}
