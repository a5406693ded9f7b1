// Stand-in for the Fyber SDK's Vungle mediation adapter.
package com.fyber.mediation.vungle;

import com.fyber.mediation.MediationAdapter;

public abstract class VungleMediationAdapter extends MediationAdapter {
}
