/*
 * Runs banner ads as a waterfall: a list of ad services built from the "bannersProviders"
 * configuration, in array order, with the house-ads service appended last. show() displays the
 * first ready service and asks index 0 for a new ad. Services report back through onBannerReady
 * and onBannerFailed, and each failure moves the request to the next index until the house ads are
 * reached. After a shown ad, a timer in mDisplayAdTimer restarts the waterfall from index 0 once
 * mAdDisplayTime ms pass; pause and hide cancel that timer. The static mBannerIsShown flag records
 * whether the application has been told a banner is shown.
 */
package com.privotec.publishingsdk.banners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for both its ad services and its BannersConfiguration, and receives
 * lifecycle callbacks once the constructor registers it with the AppLifeCycleMgr.
 */
public class BannersImpl extends AppLifeCycleDelegate implements Banners, BannersInternalDelegate, BannersConfigurationDelegate, Language
{
    protected static final String TAG = BannersImpl.class.getSimpleName();

    protected BannersConfiguration mBannersConfiguration;

    //Display
    protected boolean mBannersPaused;
    protected boolean mHiding = false;
    /**
     * A one-element array so that every service built by createRealAdsService and
     * createAdMobAdsService holds the same reference, and the connectivity receiver's writes to
     * slot 0 reach all of them.
     */
    protected boolean []mConnectivity = new boolean[1];

    //ads services
    protected List<AdsService> mAdsServices;
    /**
     * Passed to the HouseAdsService when it is first created.
     */
    protected String mStore;

    //the view layout
    protected ViewGroup mLayout;

    //Ads display data
    protected long mAdDisplayTime;
    /**
     * Compared case-insensitively with "landscape" in isBlockingViewNeeded, and passed to every
     * service and blocking view.
     */
    protected String mOrientation;
    protected BannersDelegate mDelegate;
    protected HouseAdsService mHouseAdsService;
    /**
     * Null when nothing is on screen; showAd hides the previous service when it switches, and a
     * configuration rebuild uses non-null to decide whether to show again afterwards.
     */
    protected AdsService mCurrentlyShownAdsService;
    protected boolean mShowBannerAds;
    protected PublishingSDKAppInfo mAppInfo;
    /**
     * Set in initAdsServices from the computed banner size: 90 for large, 60 for medium, 50
     * otherwise.
     */
    protected int mAdHeight;

    //Other
    protected org.json.JSONArray mBannersProvidersConfiguration;
    /**
     * Fallback key that addProvider uses when it is given a null AdMob key.
     */
    protected String mLocalAdMobKey;
    /**
     * Read and replaced only under synchronized(this), so scheduleNewRequest, hide and onPaused
     * never leave two refresh timers pending.
     */
    protected Timer mDisplayAdTimer;
    /**
     * Static, so every instance shares it; the constructor resets it to false.
     */
    protected static boolean mBannerIsShown = false;

    protected BannersImpl()
    {

    }

    /**
     * Whatever the audience mode, the providers array is still empty at this point, so the first
     * list holds only the house-ads service. Real providers are added when
     * onConfigurationUpdateLoadWaterfall rebuilds with mixMode false. Outside MIXED_UNKNOWN mode,
     * the constructor also reads the local AdMob key and registers for connectivity changes. In
     * MIXED_UNKNOWN mode no receiver is registered, so mConnectivity[0] stays false.
     */
    protected BannersImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr, ViewGroup layout, String language, String orientation, String store,
                          BannersDelegate delegate)
    {
        mHiding = false;
        mBannerIsShown = false;

        mBannersConfiguration = new BannersConfiguration(config, appInfo, store, language, orientation, this);

        appLifeCycleMgr.register(this);
        appLifeCycleMgr.register(mBannersConfiguration);

        mStore = store;
        mDelegate = delegate;
        mAppInfo = appInfo;
        mOrientation = orientation;
        // Milliseconds; the same 30 s default that onConfigurationUpdateReadConfiguration falls
        // back to.
        mAdDisplayTime = 30000;
        mBannersPaused = false;

        mLayout = layout;
        mShowBannerAds = mBannersConfiguration.getBool("showBannerAds", true);

        //initialize the providers list to be empty
        mBannersProvidersConfiguration = new JSONArray();

        GlobalData.AudienceMode audienceMode = ServiceManager.instance().getGlobalData().getAudience().getAudienceMode();
        if (audienceMode != GlobalData.AudienceMode.MIXED_UNKNOWN)
        {
            initLocalAdMobKey(config);
            initAdsServices(true);
            initConnectivityManager();
        }
        else
        {
            initAdsServices(false);
        }
    }

    /**
     * Each CONNECTIVITY_ACTION broadcast recomputes availability, stores it in the shared slot and
     * forwards it to the configuration.
     */
    protected void initConnectivityManager()
    {
        mAppInfo.getActivity().registerReceiver(
                new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());
                        mBannersConfiguration.onConnectivityStateChanged(mConnectivity[0]);
                    }
                },
                new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Rebuilds the list through initializePriority and then initializes each service with its own
     * new BlockingView. Any RealAdsService whose mAdsProviders is still null after initialize is
     * dropped. The drops are collected first and removed after the loop, because removing inside
     * the for-each would throw ConcurrentModificationException.
     */
    protected void initAdsServices(boolean mixMode)
    {
        initializePriority(mixMode);
        switch (calculateBannerSize())
        {
            case BannerSizeLarge:
                mAdHeight = 90;
                break;
            case BannerSizeMedium:
                mAdHeight = 60;
                break;
            default:
                mAdHeight = 50;
                break;
        }
        List<AdsService> deleteAdsServices = new ArrayList<>();
        for (AdsService adsService: mAdsServices)
        {
            adsService.initialize(this, mBannersConfiguration, mAppInfo, createBlockingView(), mLayout);
            if (adsService instanceof RealAdsService)
            {
                RealAdsService adService = (RealAdsService) adsService;
                if (adService.mAdsProviders == null)
                {
                    deleteAdsServices.add(adsService);
                }
                else
                {
                    adsService.getBlockingView().configureView(mBannersConfiguration);
                }
            }
            else
            {
                adsService.getBlockingView().configureView(mBannersConfiguration);
            }
        }

        for (AdsService adService: deleteAdsServices)
        {
            mAdsServices.remove(adService);
        }

        loadHouseAds();
    }

    /**
     * Waits 500 ms on a new Timer thread, then moves to the UI thread to load the house ad. An
     * exception from scheduling is logged, not propagated.
     */
    protected void loadHouseAds()
    {
        try
        {
            Timer t = new Timer();
            t.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    mAppInfo.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mHouseAdsService.loadAd();
                        }
                    });
                }
            }, 500);
        }
        catch (Exception e)
        {
            Log.e(TAG, "banners: initAdsServices exception: " + e.getMessage());
        }
    }

    protected Utils.BannerSize calculateBannerSize()
    {
        return Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation);
    }

    protected BlockingView createBlockingView()
    {
        return new BlockingView(mAppInfo.getActivity(), mLayout, mOrientation);
    }

    /**
     * Reads "bannersProviders" only when it is a JSONArray (instanceof already rules out null).
     * The first "admob" entry that has an "adKey" wins, because of the break. Entries without
     * "provider" are logged and skipped, and a JSONException ends the scan with whatever was found
     * so far.
     */
    protected void initLocalAdMobKey(Map<String, Object> config)
    {
        try
        {
            Object bannersProviders = config.get("bannersProviders");
            if (bannersProviders != null && bannersProviders instanceof JSONArray)
            {
                JSONArray providers = (JSONArray) bannersProviders;
                for (int i=0; i<providers.length(); i++)
                {
                    JSONObject provider = providers.getJSONObject(i);
                    if (!provider.has("provider"))
                    {
                        Log.e(TAG,"the provider at index: " + i + " is missing the key: " + "provider");
                        continue;
                    }

                    String providerName = provider.getString("provider");
                    if (providerName.equalsIgnoreCase("admob") && provider.has("adKey"))
                    {
                        mLocalAdMobKey = provider.getString("adKey");
                        break;
                    }
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
        }
    }

    /**
     * From API 17, getRealMetrics gives the full display size, including areas that getMetrics
     * leaves out, such as the navigation bar.
     */
    protected DisplayMetrics getMetrics()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        if(Build.VERSION.SDK_INT >= 17)
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        else
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * The array order sets the waterfall priority. With mixMode true no providers are parsed, so
     * only house ads remain. Entries without "provider", or with a missing or empty "adKey", are
     * skipped. A JSONException stops parsing, but the providers added so far stay and house ads
     * are still appended.
     */
    protected void initializePriority(boolean mixMode)
    {
        mAdsServices = new ArrayList<AdsService>();

        if (!mixMode && mBannersProvidersConfiguration != null)
        {
            try
            {
                for (int i=0; i<mBannersProvidersConfiguration.length(); i++)
                {
                    JSONObject provider = mBannersProvidersConfiguration.getJSONObject(i);
                    if (!provider.has("provider"))
                    {
                        Log.e(TAG,"the provider at index: " + i + " is missing the key: " + "provider");
                        continue;
                    }

                    String adKey = null;
                    if (provider.has("adKey"))
                    {
                        adKey = provider.getString("adKey");
                    }
                    if (adKey == null || adKey.isEmpty())
                    {
                        continue;
                    }

                    addProvider(provider.getString("provider"), adKey);
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
            }
        }
        createHouseAdsService();
        mAdsServices.add(mHouseAdsService);
    }

    protected org.json.JSONArray createJSONArray(String bannersProviders) throws JSONException
    {
        return new org.json.JSONArray(bannersProviders);
    }

    /**
     * The null check keeps a single HouseAdsService across rebuilds, so identity comparisons with
     * mHouseAdsService still match after initAdsServices runs again.
     */
    protected void createHouseAdsService()
    {
        if (mHouseAdsService == null)
        {
            mHouseAdsService = new HouseAdsService(mStore, mOrientation);
        }
    }

    /**
     * Provider names match case-insensitively, and unknown names are logged and skipped. Only an
     * inmobi construction is wrapped, so a failure there is logged and leaves that provider out.
     */
    protected void addProvider(String provider, String adKey)
    {
        if (provider.equalsIgnoreCase("admob"))
        {
            String adsKey = adKey;
            if (adKey == null)
            {
                adsKey = mLocalAdMobKey;
            }
            mAdsServices.add(createAdMobAdsService(adsKey));
        }
        else if (provider.equalsIgnoreCase("millennial"))
        {
            mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.millennial.MillennialAdsProviders", "Millennial"));
        }
        else if (provider.equalsIgnoreCase("inmobi"))
        {
            try
            {
                mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.inmobi.InMobiAdsProviders", "Inmobi"));
            }
            catch (Exception error)
            {
                Log.e(TAG, "Inmobi banners was not initialized " + error.getMessage());
            }
        }
        else if (provider.equalsIgnoreCase("applovin"))
        {
            mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders", "Applovin"));
        }
        else if (provider.equalsIgnoreCase("startapp"))
        {
            if (adKey == null || adKey.isEmpty())
            {
                return;
            }

            // Accepts only two non-empty parts: "123;456" passes. "123;" splits to ["123"] and
            // ";456" gives an empty first part, so both are dropped.
            String[] ids = adKey.split(";");
            System.out.println(ids.length);
            if (ids.length != 2 || ids[0].length() <= 0 || ids[1].length() <= 0)
            {
                return;
            }
            mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.startapp.StartAppAdsProviders", "StartApp"));
        }
        else
        {
            Log.e(TAG, "provider: " + provider + " is unknown");
        }
    }

    protected RealAdsService createRealAdsService(String adKey, String className, String nameForAnalytics)
    {
        return new RealAdsService(mConnectivity, adKey, className, nameForAnalytics, mOrientation);
    }

    protected AdMobAdsService createAdMobAdsService(String adKey)
    {
        return new AdMobAdsService(mConnectivity, adKey, "Admob", mOrientation);
    }

    /**
     * Scalar settings are read on the calling thread, and the waterfall is rebuilt on the UI
     * thread. When called off the UI thread, the delegate may be notified before that rebuild has
     * run.
     */
    @Override
    public void onConfigurationUpdate()
    {
        Log.v(TAG, "banners: onConfigurationUpdate");
        onConfigurationUpdateReadConfiguration();
        mAppInfo.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                onConfigurationUpdateLoadWaterfall();
            }
        });

        mDelegate.onBannerConfigurationUpdate();
    }

    /**
     * The config value is in seconds: 45 becomes 45000 ms. A negative value is always replaced by
     * 30000 ms.
     */
    protected void onConfigurationUpdateReadConfiguration()
    {
        mAdDisplayTime = mBannersConfiguration.getInt("adDisplayTime", 30) * 1000;
        // A zero display time is kept only when AdMob is the only configured provider.
        if (mAdDisplayTime <= 0 && !(mAdDisplayTime >= 0 && onlyAdMobIsConfigured()))
            mAdDisplayTime = 30 * 1000;
        mShowBannerAds = mBannersConfiguration.getBool("showBannerAds", true);
    }

    /**
     * Skips the rebuild when both arrays are null or Utils.compareJsonArrays finds them equal.
     * Otherwise it hides any shown banner, rebuilds with provider parsing enabled, reconfigures
     * and reloads every service, and shows again. Running on the UI thread, hide's posted work
     * runs at once, so show() finds mBannerIsShown false and goes ahead.
     */
    protected void onConfigurationUpdateLoadWaterfall()
    {
        org.json.JSONArray prevBannersProviders = mBannersProvidersConfiguration;
        mBannersProvidersConfiguration = mBannersConfiguration.getJSONArray("bannersProviders");

        if (mBannersProvidersConfiguration == null && prevBannersProviders == null)
            return;

        if (mBannersProvidersConfiguration != null && prevBannersProviders != null && Utils.compareJsonArrays(mBannersProvidersConfiguration, prevBannersProviders))
            return;

        boolean isShowing = mCurrentlyShownAdsService != null;
        if (isShowing)
        {
            hide();
        }
        initAdsServices(false);

        for (AdsService adsService : mAdsServices)
        {
            adsService.getBlockingView().configureView(mBannersConfiguration);
            adsService.reloadConfiguration();
        }

        if (isShowing)
        {
            show();
        }
    }

    /**
     * Counts only entries that have "provider" and a non-empty "adKey". The check at the top of
     * the loop returns false as soon as any entry follows a counted one, even an entry that would
     * be skipped. Example: [{"provider":"admob","adKey":"k"}] gives true; add a second entry with
     * no "provider" and it gives false. A null array, or a JSONException before any admob entry is
     * counted, gives false.
     */
    public boolean onlyAdMobIsConfigured()
    {
        int providersCount = 0;
        Boolean adMobIsConfigured = false;
        org.json.JSONArray providers = mBannersConfiguration.getJSONArray("bannersProviders");
        if (providers != null)
        {
            try
            {
                for (int i = 0; i < providers.length(); i++)
                {
                    if(providersCount >= 1) //only AdMob is configured if there is only one provider and its AdMob.
                        return false;
                    JSONObject provider = providers.getJSONObject(i);
                    if (!provider.has("provider"))
                        continue;

                    String adKey = null;
                    if (provider.has("adKey"))
                    {
                        adKey = provider.getString("adKey");
                    }
                    if (adKey == null || adKey.isEmpty())
                        continue;

                    providersCount++;

                    String name = provider.getString("provider");
                    if (name != null && name.equalsIgnoreCase("admob"))
                    {
                        adMobIsConfigured = true;
                    }
                }
            } catch (JSONException e) {}
        }

        if(providersCount == 1 && adMobIsConfigured)
            return true;
        else
            return false;
    }

    /**
     * Returns false if banners are disabled, a location view is visible or a rewarded ad is
     * playing. Returns true at once if already shown. Otherwise it posts display-and-request work
     * to the UI thread and returns true before knowing whether anything will appear.
     */
    @Override
    public boolean show()
    {
        Log.v(TAG, "banners: show");
        if (!mShowBannerAds)
        {
            Log.v(TAG, "banners: show return false because mShowBannerAds: false");
            return false;
        }

        if (mBannerIsShown)
        {
            Log.v(TAG, "banners: show return true because banners is already shown");
            return true;
        }

        if (ServiceManager.instance() != null)
        {
            if (ServiceManager.instance().getLocationMgr() != null && ServiceManager.instance().getLocationMgr().isViewVisible())
            {
                Log.v(TAG, "banners: show return false because a location is visible !");
                return false;
            }
            else if(ServiceManager.instance().getRewardedAdsService() != null && ServiceManager.instance().getRewardedAdsService().isAdPlaying())
            {
                Log.v(TAG, "banners: show return false because a rewarded ad is playing !");
                return false;
            }
        }

        mAppInfo.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // A hide() still in progress makes this posted show do nothing; mHiding clears at
                // the end of hide's UI work.
                if (!mHiding)
                {
                    displayAd();
                    requestNewAd(0);
                }
            }
        });

        return true;
    }

    /**
     * Asks only the service at idx; an idx past the end does nothing. Each service was initialized
     * with this object as its delegate, and a failure reported through onBannerFailed moves on to
     * idx + 1.
     */
    protected void requestNewAd(int idx)
    {
        if (mBannersPaused || mAdsServices == null)
        {
            Log.d(TAG, "Banners in pause state, not requesting new ad !");
            return;
        }
        Log.v(TAG, "banners: requestNewAd, idx: " + idx);

        if (idx < mAdsServices.size())
        {
            AdsService adsService = mAdsServices.get(idx);
            adsService.requestNewAd();
        }
    }

    /**
     * With a zero display time there is no timed refresh. It requests at once if connected, and
     * otherwise retries in 30 s on a timer that is not stored in mDisplayAdTimer, so hide and
     * onPaused do not cancel it. With a positive time, any pending timer is cancelled first, so
     * only one timed refresh is pending.
     */
    protected void scheduleNewRequest()
    {
        Log.v(TAG, "banners: scheduleNewRequest");
        if (mAdDisplayTime == 0)
        {
            if (mConnectivity[0])
            {
                requestNewAd(0);
            }
            else
            {
                runTimerToRequestNewAd(new Timer(), 30000);
            }
        }
        else
        {
            synchronized (this)
            {
                if (mDisplayAdTimer != null)
                {
                    mDisplayAdTimer.cancel();
                    mDisplayAdTimer = null;
                }
                mDisplayAdTimer = new Timer();
                runTimerToRequestNewAd(mDisplayAdTimer, mAdDisplayTime);
            }
        }
    }

    /**
     * Fires once after the delay on the timer thread, then restarts the waterfall from index 0 on
     * the UI thread. An exception from schedule, for example on a cancelled timer, is logged.
     */
    protected void runTimerToRequestNewAd(Timer timer, long adDisplayTime)
    {
        try
        {
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    mAppInfo.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            requestNewAd(0);
                        }
                    });
                }
            }, adDisplayTime);
        }
        catch (Exception e)
        {
            Log.e(TAG, "banners: runTimerToRequestNewAd exception: " + e.getMessage());
        }
    }

    /**
     * Walks services in priority order and stops at the first one that is ready and actually
     * shows; if none does, it only logs a warning.
     */
    protected void displayAd()
    {
        Log.v(TAG, "banners: displayAd");
        if (mAdsServices == null)
        {
            return;
        }

        for (AdsService adsService : mAdsServices)
        {
            if (adsService.isReady())
            {
                Log.v(TAG, "banners: displayAd, " + adsService.getName() + ", is ready");
                if (showAd(adsService))
                {
                    Log.v(TAG, "banners: displayAd return true, showing: " + adsService.getName());
                    return;
                }

                Log.v(TAG, "banners: displayAd, failed to show: " + adsService.getName());
            }
            else
            {
                Log.v(TAG, "banners: displayAd, " + adsService.getName() + " is not ready.");
            }
        }

        Log.w(TAG, "house ads failed to show");
    }

    /**
     * mHiding is set first, so a show posted in the meantime is skipped. The refresh timer is
     * cancelled under the lock. mBannerIsShown clears on the calling thread, which can be before
     * the UI-thread hide runs. The delegate hears onBannerHidden only if a service was on screen.
     */
    @Override
    public void hide()
    {
        mHiding = true;
        Log.v(TAG, "banners: hide");
        synchronized (this)
        {
            if (mDisplayAdTimer != null)
            {
                mDisplayAdTimer.cancel();
                mDisplayAdTimer = null;
            }
        }

        mAppInfo.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.v(TAG, "banners: synced hide");
                if (mCurrentlyShownAdsService != null)
                {
                    mCurrentlyShownAdsService.hide();
                    mDelegate.onBannerHidden();
                    mCurrentlyShownAdsService = null;
                }
                mHiding = false;
            }
        });

        mBannerIsShown = false;
    }

    /**
     * True only in landscape with banners enabled, and then decided by the blocking view of index
     * 0, the highest-priority service.
     */
    @Override
    public boolean isBlockingViewNeeded()
    {
        boolean ret = false;
        if (mOrientation.compareToIgnoreCase("landscape") == 0)
        {
            ret = mBannersConfiguration.getBool("showBannerAds", true) && mAdsServices.get(0).getBlockingView().showBlockingAdsView();
        }
        return ret;
    }

    public void setLanguage(String language)
    {
        mBannersConfiguration.setLanguage(language);
    }

    @Override
    public float getAdHeight()
    {
        return mAdHeight;
    }

    // BannersInternalDelegate methods
    @Override
    public void onBannerReady(AdsService adsService)
    {
        Log.v(TAG, "banners: onBannerReady: " + adsService.getName());
        if (mBannerIsShown && !mBannersPaused)
        {
            showAd(adsService);

            if (mAdDisplayTime > 0)
            {
                scheduleNewRequest();
            }
        }
    }

    /**
     * If the service is already on screen, it logs one more impression and returns true. If the
     * service shows, it logs an impression and notifies the application on the first show. Only
     * then is the previous service hidden, so the old banner stays up until the new one is
     * showing.
     */
    protected boolean showAd(AdsService adsService)
    {
        Log.v(TAG, "banners: showAd " + adsService.getName());
        if (mCurrentlyShownAdsService == adsService)
        {
            Log.v(TAG, "banners: showAd " + adsService.getName() + ", is already shown");
            adsService.logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_IMPRESSION);
            return true;
        }
        else if (adsService.show())
        {
            adsService.logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_IMPRESSION);
            Log.v(TAG, "banners: showAd " + adsService.getName() + " is shown");
            if (!mBannerIsShown)
            {
                mBannerIsShown = true;
                Log.v(TAG, "banners: showAd " + adsService.getName() + " is shown, notify application");
                mDelegate.onBannerShown();
            }
            if (mCurrentlyShownAdsService != null)
            {
                Log.v(TAG, "banners: showAd " + adsService.getName() + ", is already shown");
                mCurrentlyShownAdsService.hide();
            }
            mCurrentlyShownAdsService = adsService;
            return true;
        }
        else if (adsService == mHouseAdsService)
        {
            // With houseAdsMode "disable", a house ad that fails to show still marks the banner as
            // shown and notifies the application, yet the method returns false.
            String houseAdsMode = mBannersConfiguration.getString("houseAdsMode");
            if (houseAdsMode != null && houseAdsMode.compareToIgnoreCase("disable") == 0 && !mBannerIsShown)
            {
                mBannerIsShown = true;
                mDelegate.onBannerShown();
            }
        }
        return false;
    }

    /**
     * A house-ads failure just schedules the next refresh. For any other service, its index i is
     * found by identity. If the next entry is the house ads, they are shown on the UI thread and a
     * refresh is scheduled; otherwise index i + 1 is requested. A service no longer in the list
     * after a rebuild matches no index and is ignored.
     */
    @Override
    public void onBannerFailed(AdsService adsService)
    {
        Log.v(TAG, "banners: onBannerFailed: " + adsService.getName());
        if (mBannerIsShown && !mBannersPaused)
        {
            if (adsService == mHouseAdsService)
            {
                scheduleNewRequest();
            }
            else
            {
                for (int i=0; i<mAdsServices.size(); i++)
                {
                    AdsService adsServiceToCompare = mAdsServices.get(i);
                    if (adsServiceToCompare == adsService)
                    {
                        Log.v(TAG, "banners: onBannerFailed: " + adsService.getName() + ", try to shown next ad, idx: " + (i + 1));
                        AdsService nextAdsService = mAdsServices.get(i + 1);
                        if (nextAdsService == mHouseAdsService)
                        {
                            Log.v(TAG, "banners: no ad is ready, show house ads");
                            // Already on the main thread, so showing directly avoids posting a
                            // runnable.
                            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                            {
                                showHouseAdsOnUiThread();
                            }
                            else
                            {
                                mAppInfo.getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        showHouseAdsOnUiThread();
                                    }
                                });
                            }

                            scheduleNewRequest();
                        }
                        else
                        {
                            final int adCount = i + 1;
                            mAppInfo.getActivity().runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    requestNewAd(adCount);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * The application is told about a failure only when even the house ads cannot be shown.
     */
    protected void showHouseAdsOnUiThread()
    {
        if (!showAd(mHouseAdsService))
        {
            mDelegate.onBannerFailed();
        }
    }

    @Override
    public boolean isShown()
    {
        return mBannerIsShown;
    }

    /**
     * Reads the configuration directly, not mShowBannerAds, so it reflects the latest value before
     * onConfigurationUpdate has copied it.
     */
    @Override
    public boolean isActive()
    {
        return mBannersConfiguration.getBool("showBannerAds", true);
    }

    @Override
    public boolean isAlignedToTop()
    {
        return mBannersConfiguration.getBool("showAdsAtTop", false);
    }

    /**
     * Scaling applies only when banners are enabled and "scaleScene" is set.
     */
    @Override
    public boolean shouldScaleScene()
    {
        return mBannersConfiguration.getBool("showBannerAds", true) && mBannersConfiguration.getBool("scaleScene", false);
    }


    /**
     * Restarts refreshing only when onPaused actually set the paused flag.
     */
    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        if (mBannersPaused)
        {
            mBannersPaused = false;
            scheduleNewRequest();
        }
    }

    /**
     * Pauses only when a refresh timer is pending. With no timer (display time 0, or nothing shown
     * yet), mBannersPaused stays false and requests continue while the app is paused.
     */
    @Override
    public void onPaused() {
        synchronized (this)
        {
            if (mDisplayAdTimer != null)
            {
                mBannersPaused = true;
                mDisplayAdTimer.cancel();
                mDisplayAdTimer = null;
            }
        }
    }
}
