/*
 * Callbacks reporting a rewarded ad's readiness, showing, closing and whether to grant a reward.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsDelegate {

	public void adIsReady();
	public void adIsNotReady();
	public void adWillShow();
	public void adDidClose();
	public void adShouldReward();
	public void adShouldNotReward();
}
