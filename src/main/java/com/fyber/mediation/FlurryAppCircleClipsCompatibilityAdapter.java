/*
 * Reuses the inherited Flurry mediation adapter unchanged, except that a request for a banner
 * adapter gets null back.
 */
package com.fyber.mediation;

import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.mediation.flurry.FlurryMediationAdapter;

public final class FlurryAppCircleClipsCompatibilityAdapter extends FlurryMediationAdapter {

	/**
	 * The compatibility adapter does not support banners
	 */
	@Override
	public BannerMediationAdapter getBannerMediationAdapter() {
		return null;
	}
}
