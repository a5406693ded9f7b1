/*
 * Codes are grouped by thousands: 1000 for the core base, 2000 to 2006 for the promotion page,
 * 3001 and 3002 for a second service, and 4001 for interstitials. getCode returns the number given
 * to the constructor.
 */
package com.privotec.publishingsdk.core;

/**
 * Errors the SDK reports to the game. Each has its own code.
 */
public enum PublishingSDKErrors {
    PSDK_CORE_BASE_ERROR(1000),
    PSDK_PROMOTION_PAGE_BASE_ERROR(2000),
    PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR(2001),
    PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR(2002),
    PSDK_PROMOTION_PAGE_OBSOLETE_ERROR(2003),
    PSDK_PROMOTION_PAGE_SERICE_DISABLED_ERROR(2004),
    PSDK_PROMOTION_PAGE_USED_ERROR(2005),
    PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION(2006),
    PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR(3001),
    PSDK_CHARTBOOST_SERVICE_USED_ERROR(3002),
    PSDK_INTERSTITIAL_SERVICE_OBSOLETE_ERROR(4001);

    private final int mCode;

    PublishingSDKErrors(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
