package com.privotec.publishingsdk.banners;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.Map;

import org.json.JSONArray;

/**
 * The banners settings: the fetched "banners" type, falling back to the psdk.json banners section.
 * Every fetch is passed on to the delegate as a configuration update. It puts the house ad page
 * that the SDK ships in place when none is there.
 */
public class BannersConfiguration extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate
{
    private static final String TAG = BannersConfiguration.class.getSimpleName();

    private ConfigurationFetcherHelper mConfiguration;
    private BannersConfigurationDelegate mDelegate;

    public BannersConfiguration(Map<String, Object> config, PublishingSDKAppInfo appInfo, String store, String language, String orientation,
                                BannersConfigurationDelegate delegate)
    {
        mDelegate = delegate;
        mConfiguration = new ConfigurationFetcherHelper(config, "banners", this);
        new PublishingSDKFileUtils().copyAssetIfMissing(appInfo.getActivity(), "ttpsdk/houseAds/index.html", appInfo.getCacheDir() + "/ttpsdk/houseAds/index.html");
    }

    @Override
    public void onConfigurationFetched(boolean succeed)
    {
        mDelegate.onConfigurationUpdate();
    }

    public boolean getBool(String key, boolean def)
    {
        return mConfiguration.getBool(key, def);
    }

    public int getInt(String key, int def)
    {
        return mConfiguration.getInt(key, def);
    }

    public String getString(String key)
    {
        return mConfiguration.getString(key);
    }

    public JSONArray getJSONArray(String key)
    {
        return mConfiguration.getJSONArray(key);
    }

    public void onConnectivityStateChanged(boolean connected)
    {
        Log.v(TAG, "connectivity changed, connected: " + connected);
    }

    public void setLanguage(String language)
    {
    }
}
