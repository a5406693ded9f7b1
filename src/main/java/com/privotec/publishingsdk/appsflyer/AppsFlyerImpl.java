/*
 * Bridges the AppsFlyer library into the SDK. The constructor registers this object as the
 * conversion listener, starts tracking on the activity's Application with the key, and registers
 * with AppLifeCycleMgr so onResume reaches it. Install conversion and app-open attribution maps
 * both go to ServiceManager's AnalyticsExt. Their failures are only written to the SDK logger.
 */
package com.privotec.publishingsdk.appsflyer;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.services.AppsFlyer;

import java.util.HashMap;
import java.util.Map;

/**
 * Attribution through AppsFlyer: tracking starts with the key, each new session is reported, the
 * attribution that comes back goes to analytics, and purchases are sent while purchase tracking
 * is on.
 */
public class AppsFlyerImpl extends AppLifeCycleDelegate implements AppsFlyer, AppsFlyerConversionListener {
    private PublishingSDKAppInfo mAppInfo;
    private String mKey;
    private boolean mEnablePurchaseTracking;

    private AppsFlyerImpl(PublishingSDKAppInfo appInfo, String appsFlyerKey, boolean enablePurchaseTracking, AppLifeCycleMgr appLifeCycleMgr) {
        mAppInfo = appInfo;
        mKey = appsFlyerKey;
        mEnablePurchaseTracking = enablePurchaseTracking;
        // Both calls use the shared AppsFlyerLib instance and take the activity from appInfo, so
        // appInfo must already hold one.
        AppsFlyerLib.getInstance().registerConversionListener(appInfo.getActivity(), this);
        AppsFlyerLib.getInstance().startTracking(appInfo.getActivity().getApplication(), appsFlyerKey);
        appLifeCycleMgr.register(this);
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        // Plain resumes and ALCRS_NONE report nothing; only a new session or an app restart is
        // sent as a launch.
        if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            AppsFlyerLib.getInstance().trackAppLaunch(mAppInfo.getActivity(), mKey);
        }
    }

    @Override
    public void reportPurchase(String price, String currency) {
        // With tracking off, the call returns before any map is built, so nothing reaches
        // AppsFlyer; the flag is fixed at construction.
        if (!mEnablePurchaseTracking) {
            return;
        }
        Map<String, Object> values = new HashMap<String, Object>();
        // The price string, e.g. "0.99", is passed as revenue unchanged, beside a currency code
        // such as "USD".
        values.put(AFInAppEventParameterName.REVENUE, price);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        AppsFlyerLib.getInstance().trackEvent(mAppInfo.getActivity(), AFInAppEventType.PURCHASE, values);
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        // Needs ServiceManager.instance() to be non-null when the library calls back;
        // onAppOpenAttribution uses the same path.
        ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(conversionData);
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        // Only logged under the APPS_FLYER tag; no analytics event is sent for a failure.
        ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.APPS_FLYER, "conversion data failed: " + errorMessage, 1);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(attributionData);
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.APPS_FLYER, "attribution failed: " + errorMessage, 1);
    }
}
