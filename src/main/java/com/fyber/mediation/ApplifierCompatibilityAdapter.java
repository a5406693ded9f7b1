/*
 * Reuses the inherited Unity Ads mediation adapter unchanged, except that a request for a banner
 * adapter gets null back.
 */
package com.fyber.mediation;

import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.mediation.unityads.UnityAdsMediationAdapter;

public final class ApplifierCompatibilityAdapter extends UnityAdsMediationAdapter {

	/**
	 * The compatibility adapter does not support banners
	 */
	@Override
	public BannerMediationAdapter getBannerMediationAdapter() {
		return null;
	}
}
