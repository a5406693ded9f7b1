// Stand-in for Google Mobile Ads' InAppPurchaseListener: an ad asks the app for a purchase.
package com.google.android.gms.ads.purchase;

public interface InAppPurchaseListener {
    void onInAppPurchaseRequested(InAppPurchase inAppPurchase);
}
