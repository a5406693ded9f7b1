// Stand-in for Google Mobile Ads' InAppPurchase: a purchase an ad asks for, and its resolution.
package com.google.android.gms.ads.purchase;

public interface InAppPurchase {
    String getProductId();
    void recordResolution(int resolution);
}
