/*
 * Extends LocationMgr with SDK readiness callbacks and a ready check that ignores that readiness.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgrInternal extends LocationMgr {

    public long isLocationReadyIgnorePsdkReadiness(String locationName);

    public void onPsdkReady();

    public void onPsdkNotReady();
}
