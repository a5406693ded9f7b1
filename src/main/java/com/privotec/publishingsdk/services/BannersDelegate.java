/*
 * Callbacks for a banner being shown, hidden, failed, or having its configuration updated.
 */
package com.privotec.publishingsdk.services;

public interface BannersDelegate {
    void onBannerShown();
    void onBannerHidden();
    void onBannerFailed();
    void onBannerConfigurationUpdate();
}
