/*
 * Declares the SDK-internal analytics calls; AppsFlyerImpl reaches them through
 * ServiceManager.instance().getAnalyticsExt() to pass on conversion and attribution maps.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

/**
 * The SDK's internal analytics calls, beside the game's Analytics.
 */
public interface AnalyticsExt {
    String getFlurryAPIKey();
    void reportAttributionEvent(Map<String, String> data);
    void reportValidPurchase(String price, String currency, String productID);
    void reportPurchaseStatus(String price, String currency, String productID, String purchaseStatus);
    String getCustomerUserId();
    boolean isFlurrySessionActive();
}
