package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

/**
 * Receives load, show and close events for ad locations, plus required-action requests.
 */
public interface LocationMgrDelegate {

    /**
     * called when a loads was called, and succseeded
     * @param locationName
     * @param trackingId - tracking id of the ad location
     */
    public void onLocationLoaded(String locationName, long trackingId);

    /**
     * called when a loads was called, but failed.
     * @param locationName
     */
    public void onLocationFailed(String locationName, PublishingSDKErrors error);

    /**
     * called what show was called, and outlock view has been showen
     * @param locationName
     */
    public void onShown(String locationName, long trackingId);

    /**
     * called what show was called, and unlock view has failed
     * @param locationName
     */
    public void onShowFailed(String locationName, long trackingId);
    
    /**
     * called what a unlock location view is closed
     * @param locationName
     */
    public void onClosed(String locationName, long trackingId);


    /**
     * Called once location configuration has been loaded.
     */
    public void onConfigurationLoaded();

    /**
     * IN_APP_PURCHASE is the only action value.
     */
    public enum Action {
        IN_APP_PURCHASE
    }

    /**
     * Asks the host to perform an action. The result comes back through
     * LocationMgr.completeRequiredAction.
     */
    void onRequiredAction(Action actionID, Object extras);
}
