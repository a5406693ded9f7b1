// Stand-in for the Fyber SDK's HyprMX mediation adapter.
package com.fyber.mediation.hyprmx;

import com.fyber.mediation.MediationAdapter;

public abstract class HyprMXMediationAdapter extends MediationAdapter {
}
