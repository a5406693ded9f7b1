// Stand-in for the Fyber SDK's banner mediation adapter.
package com.fyber.ads.banners.mediation;

public class BannerMediationAdapter {
}
