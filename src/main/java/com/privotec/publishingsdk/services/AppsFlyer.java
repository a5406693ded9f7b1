/*
 * Attribution tracking: reports a purchase's price and currency as strings.
 */
package com.privotec.publishingsdk.services;

/**
 * Attribution tracking.
 */
public interface AppsFlyer {
    void reportPurchase(String price, String currency);
}
