/*
 * Wraps an interstitial provider class that is looked up by name and built by reflection, and
 * relays that provider's callbacks to the mediating delegate. Loading tries Class.forName first
 * and falls back to the ServiceManager loader. The class must declare an (Activity, String,
 * LocationInternalDelegate) constructor, and on any failure mInterstitialsAdsProviders stays null,
 * which the mediator checks before adding this service. cacheAd, stopAds and show delegate
 * straight to the provider. The load, fail and show callbacks keep the inherited mCached flag
 * current and forward this service as the caller.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class NativeInterstitialsAdsService extends InterstitialsAdsService implements LocationInternalDelegate {
    
    /**
     * Null when loading or construction failed; the delegating methods call it without a null
     * check.
     */
    InterstitialsAdsProviders mInterstitialsAdsProviders;
    
    public NativeInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcher, String adKey, String className, String name, LocationInternalDelegate delegate) {
        super(appInfo, connectivity, configurationFetcher, adKey,  name, delegate);
        createAdsProvider( className, adKey);
    }
    
    /**
     * The ad ID goes to the provider's constructor, and this object is passed as its delegate so
     * provider callbacks arrive here.
     */
    private void createAdsProvider(String className, String adID) {
        Class<?> adsProviderClass = null;
        
        try {
            adsProviderClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Stack frame 2 names the method that called into this one, for the log message.
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
        }
        
        // Falls back to the SDK's own class loader when the default lookup fails; if that also
        // fails, the provider stays null.
        if (adsProviderClass == null){
            try{
                adsProviderClass = ServiceManager.instance().loadAdProviderClass(className);
            } catch (ClassNotFoundException e){
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()  + ", ClassNotFoundException: " + e.getMessage());
                return;
            }
        }
        
        Constructor<?> constructor = null;
        Object instance = null;
        
        try {
            constructor = adsProviderClass.getDeclaredConstructor(Activity.class, String.class, LocationInternalDelegate.class);
            // Lets a non-public constructor be invoked.
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()  + ", NoSuchMethodException: " + e.getMessage());
            return;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()  + ", SecurityException: " + e.getMessage());
            return;
        }
        
        try {
            instance = constructor.newInstance(mAppInfo.getActivity(), adID, this);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()  + ", IllegalArgumentException: " + e.getMessage());
            return;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()  + ", InvocationTargetException: " + e.getMessage());
            return;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()  + ", InstantiationException: " + e.getMessage());
            return;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()  + ", IllegalAccessException: " + e.getMessage());
            return;
        }
        
        mInterstitialsAdsProviders =  (InterstitialsAdsProviders)instance;
    }
    
    
    @Override
    public boolean cacheAd(){
        return mInterstitialsAdsProviders.cacheAd();
    }
    
    @Override
    public void stopAds() {
        mInterstitialsAdsProviders.stopAds();
    }
    
    @Override
    public void show() {
        mInterstitialsAdsProviders.show();
    }

    @Override
    public void onLocationLoaded(String location, Object caller) {
        // mCached records whether the provider holds a loaded ad; the mediator checks it when
        // configuration is reloaded.
        mCached = true;
        mDelegate.onLocationLoaded(location, this);
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        mCached = false;
        mDelegate.onLocationFailed(location, error, this);
    }

    @Override
    public void onShown(String location, Object caller) {
        // A shown ad is consumed, so the cached flag is cleared.
        mCached = false;
        mDelegate.onShown(location, this);
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        // A failed show also clears the cached flag, so this service is not treated as ready
        // afterwards.
        mCached = false;
        mDelegate.onShowFailed(location, this);
    }

    @Override
    public void onClosed(String location, Object caller) {
        // Forwards this service as the caller only when the provider passed one; a null caller
        // stays null.
        mDelegate.onClosed(location, caller != null ? this : null);
    }

    @Override
    public void onClicked(String location, Object caller) {
        // Passes the provider's own caller through unchanged, which InterstitialsImpl casts to
        // InterstitialsAdsProviders for click analytics.
        mDelegate.onClicked(location, caller);
    }

    @Override
    public void onRequiredAction(LocationMgrDelegate.Action action, Object object) {
    }
    
   
}
