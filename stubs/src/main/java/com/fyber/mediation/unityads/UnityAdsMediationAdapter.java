// Stand-in for the Fyber SDK's UnityAds mediation adapter.
package com.fyber.mediation.unityads;

import com.fyber.mediation.MediationAdapter;

public abstract class UnityAdsMediationAdapter extends MediationAdapter {
}
