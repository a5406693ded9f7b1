package com.privotec.publishingsdk.services;

/**
 * Bits of a location's attributes: 0 when no source is ready.
 */
public interface LocationMgrAttributes {
    long LOCATION_MGR_ATTR_NO_SOURCE = 0;
    long LOCATION_MGR_ATTR_SOURCE_EXIST = 1;
    long LOCATION_MGR_ATTR_PLAYING_MUSIC = 4;
}
