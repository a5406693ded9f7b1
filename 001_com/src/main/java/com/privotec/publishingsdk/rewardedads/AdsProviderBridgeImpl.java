package com.privotec.publishingsdk.rewardedads;

/**
 * Keeps the bridge's and its ProvidersDelegate's enabled flags in step; mProviderDelegate must be
 * set before update runs.
 */
public abstract class AdsProviderBridgeImpl implements AdsProviderBridge {
    protected boolean mEnabled = false;
    protected ProvidersDelegate mProviderDelegate;

    abstract public boolean internalIsAdReady();

    @Override
    public void update(boolean validKey, String provider) {
        // Acts only when validity differs from the current state, and reports readiness only if an
        // ad is actually loaded.
        if (validKey && !mEnabled) {
            mProviderDelegate.mEnabled = true;
            if (internalIsAdReady()) {
                mProviderDelegate.mDelegate.adIsReady(provider);
            }
            mEnabled = true;
        } else if (!validKey && mEnabled) {
            if (internalIsAdReady()) {
                mProviderDelegate.mDelegate.adIsNotReady(provider);
            }
            mEnabled = false;
            mProviderDelegate.mEnabled = false;
        }
    }

}
