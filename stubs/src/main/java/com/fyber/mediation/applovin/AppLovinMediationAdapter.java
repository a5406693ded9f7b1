// Stand-in for the Fyber SDK's AppLovin mediation adapter.
package com.fyber.mediation.applovin;

import com.fyber.mediation.MediationAdapter;

public abstract class AppLovinMediationAdapter extends MediationAdapter {
}
