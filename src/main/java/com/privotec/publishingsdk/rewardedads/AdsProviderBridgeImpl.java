package com.privotec.publishingsdk.rewardedads;

/**
 * Keeps the bridge's and its ProvidersDelegate's enabled flags in step; a bridge whose init set no
 * mProviderDelegate stays as it is.
 */
public abstract class AdsProviderBridgeImpl implements AdsProviderBridge {
    protected boolean mEnabled = false;
    protected ProvidersDelegate mProviderDelegate;

    abstract public boolean internalIsAdReady();

    @Override
    public void update(boolean validKey, String provider) {
        if (mProviderDelegate == null) {
            return;
        }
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
