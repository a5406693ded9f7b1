/*
 * Remote settings: two popup switches, an experiment group and a licence key.
 */
package com.privotec.publishingsdk.services;

public interface ExternalConfigurationService {

    boolean isRateMePopupEnabled();
    boolean isBuyMePopupEnabled();
    String getExperimentGroup();
    String getGooglePlayLicenceKey();
}
