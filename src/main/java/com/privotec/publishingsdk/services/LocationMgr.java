package com.privotec.publishingsdk.services;

/**
 * Manages ad locations by name. Tracking ids are non-zero on success and 0 on failure.
 */
public interface LocationMgr {

    /**
     * check if a ad location is ready for showing
     *
     * @param locationName to check
     * @return trackingId if ready, 0 if not ready
     */
    public long isLocationReady(String locationName);

    /**
     * check is location configured.
     *
     * @param locationName to check
     * @return true if configured.
     */


    public boolean isLocationConfigured(String locationName);
    /**
     * show an ad in an unlock location
     *
     * @param locationName to show the ad in
     * @return trackingId if shown, 0 if failed.
     */
    public long show(String locationName);
    
    /**
     * check if the unlock view is visible
     *
     * @return true if show, false otherwise
     */
    public boolean isViewVisible();

    /**
     * check if unlock closed by back button
     *
     * @return true if back button, false otherwise
     */
    public boolean isClosedByBackButton();

    /**
     * report a unlock location
     *
     * @param locationName to report
     */
    public void reportLocation(String locationName);

    /**
     * Enable/Disable locations
     */
    public void enable(boolean enable);

    /**
     * Completes an action requested through LocationMgrDelegate.onRequiredAction. The extras carry
     * action-specific data.
     */
    public void completeRequiredAction(LocationMgrDelegate.Action action, Object extras);

    /**
     * Reports whether the level of the first popup was completed.
     */
    public void levelOfFirstPopupStatus(boolean completed);
}
