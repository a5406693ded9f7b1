// Stand-in for the Fyber SDK's mediation adapter, the parent of each network's adapter.
package com.fyber.mediation;

import com.fyber.ads.banners.mediation.BannerMediationAdapter;

public abstract class MediationAdapter {
    public abstract BannerMediationAdapter getBannerMediationAdapter();
}
