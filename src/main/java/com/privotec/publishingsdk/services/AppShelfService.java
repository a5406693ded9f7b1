/*
 * Exposes the house ads configuration as a string, plus the last error.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface AppShelfService {

	String getHouseAdsConfiguration();

	PublishingSDKErrors getPSDKLastError();

}
