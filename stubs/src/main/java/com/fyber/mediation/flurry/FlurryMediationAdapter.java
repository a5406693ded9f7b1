// Stand-in for the Fyber SDK's Flurry mediation adapter.
package com.fyber.mediation.flurry;

import com.fyber.mediation.MediationAdapter;

public abstract class FlurryMediationAdapter extends MediationAdapter {
}
