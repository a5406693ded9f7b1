/*
 * Validates a purchase receipt, reports it, and answers the given delegate.
 */
package com.privotec.publishingsdk.services;

public interface PurchaseValidation {
    void validateReceiptAndReport(PurchaseValidationDelegate delegate, String receipt, String price, String currency, String productId);
}
