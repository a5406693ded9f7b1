/*
 * Receives TTChartboost's SDK events; didFailToLoadInterstitial gets the Chartboost impression
 * error as its enum ordinal.
 */
package com.privotec.publishingsdk.monetization.chartboost;

public interface TTChartboostDelegate {
    void didCacheInterstitial(String location);
    void didFailToLoadInterstitial(String location, int error);
    void didDismissInterstitial(String location);
    void didCloseInterstitial(String location);
    void didClickInterstitial(String location);
    void didDisplayInterstitial(String location);
    void didInitialize();
}
