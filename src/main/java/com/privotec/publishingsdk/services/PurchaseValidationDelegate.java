/*
 * Receives a receipt's validation answer with the purchase's price, currency and product.
 */
package com.privotec.publishingsdk.services;

public interface PurchaseValidationDelegate {
    void validationResponse(String price, String currency, String productId, Boolean status);
}
