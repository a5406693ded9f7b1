// Stand-in for the AdColony SDK's rewarded ad: showing it in an active zone reports the start, a
// successful reward and the end, posted to the main looper.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
    private final String mZoneId;
    private AdColonyAdListener mListener;

    public AdColonyV4VCAd(String zoneId) {
        mZoneId = zoneId;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        if (!"active".equals(AdColony.statusForZone(mZoneId))) {
            return;
        }
        AdColony.sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdColonyAdStarted(AdColonyV4VCAd.this);
                for (AdColonyV4VCListener listener : AdColony.sRewardListeners) {
                    listener.onAdColonyV4VCReward(new AdColonyV4VCReward(true));
                }
                mListener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
            }
        });
    }
}
