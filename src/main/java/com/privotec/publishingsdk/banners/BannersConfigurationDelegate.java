package com.privotec.publishingsdk.banners;

/**
 * Told when the banners configuration changed, so the waterfall is rebuilt.
 */
public interface BannersConfigurationDelegate
{
    void onConfigurationUpdate();
}
