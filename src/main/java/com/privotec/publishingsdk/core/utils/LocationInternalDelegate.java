/*
 * Callbacks for the lifecycle of content at a named location: loading, load failure, showing, show
 * failure, closing and clicks, plus requests for an action, each with an untyped data object.
 */
package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

public interface LocationInternalDelegate {

    void onLocationLoaded(String location, Object data);

    void onLocationFailed(String location, PublishingSDKErrors error, Object data);

    void onShown(String location, Object data);

    void onShowFailed(String location, Object data);

    void onClosed(String location, Object data);

    void onClicked(String location, Object data);

    void onRequiredAction(LocationMgrDelegate.Action action, Object data);
}
