/*
 * Callbacks through which an ad service reports a loaded or failed banner.
 */
package com.privotec.publishingsdk.banners;

public interface BannersInternalDelegate
{
    void onBannerReady(AdsService adsService);
    void onBannerFailed(AdsService adsService);
}
