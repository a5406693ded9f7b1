package com.privotec.publishingsdk.rewardedads;

/**
 * What every provider's delegate shares: the aggregator its events go to, and whether the
 * provider is on.
 */
public abstract class ProvidersDelegate {
    protected AdsProviderDelegate mDelegate;
    protected boolean mEnabled;
}
