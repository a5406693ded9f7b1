/*
 * Reuses the inherited AppLovin mediation adapter unchanged, except that a request for a banner
 * adapter gets null back.
 */
package com.fyber.mediation;

import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.mediation.applovin.AppLovinMediationAdapter;

public final class AppLovinCompatibilityAdapter extends AppLovinMediationAdapter {

	/**
	 * The compatibility adapter does not support banners
	 */
	@Override
	public BannerMediationAdapter getBannerMediationAdapter() {
		return null;
	}
}
