/*
 * Combines a promotion page source and a Chartboost source behind one Source, preferring the
 * promotion page and falling back to Chartboost. It registers itself as the delegate of both, so
 * their load, fail, show, close and click callbacks arrive here and are filtered before reaching
 * the outer delegate. Locations listed for the promotion page are tracked in a per-location pair
 * of response flags, and untracked locations go straight to Chartboost. setLocations seeds those
 * flags and hands each source its location set, so tracking starts only after it runs.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PPWithCBFallback extends Source implements LocationInternalDelegate {
    private PromotionPageImpl mPromotionPage;
    private ChartboostImpl mChartboost;
    private Map<String, Set<String>> mLocations;
    private LocationInternalDelegate mDelegate;
    /**
     * Back-button state of the most recent close, copied from the closing source in onClosed and
     * cleared at each show call.
     */
    private boolean mClosedByBackButton;

    private Map<String, Pair<Boolean, Boolean>> mResponseForLocation = new HashMap<>(); //per location: (promotion page responded, chartboost responded)
    private PublishingSDKAppInfo mAppInfo;

    public PPWithCBFallback(PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate, ChartboostImpl chartboost, PromotionPageImpl promotionPage){
        mAppInfo = appInfo;
        mPromotionPage = promotionPage;
        mChartboost = chartboost;
        mDelegate = delegate;
        mClosedByBackButton = false;
        mPromotionPage.setDelegate(this);
        mChartboost.setDelegate(this);

    }

    //delegate methods
    @Override
    public void onLocationLoaded(String location, Object caller) {
        // Untracked locations belong only to Chartboost, so their load events pass through
        // unchanged.
        Pair<Boolean, Boolean> response = mResponseForLocation.get(location);

        if (response == null){
            mDelegate.onLocationLoaded(location, caller);
            return;
        }

        boolean ppResponse = response.first;
        boolean cbResponse = response.second;

        // A promotion page load is reported at once because that source is preferred.
        if (caller.equals(mPromotionPage)){
            ppResponse = true;
            mResponseForLocation.put(location, new Pair<>(ppResponse, cbResponse));
            mDelegate.onLocationLoaded(location, caller);
        }

        // A Chartboost load is reported only once the promotion page has answered and cannot serve
        // the location. For example, the promotion page failed earlier, giving (true,false);
        // Chartboost then loads, flags become (true,true), the promotion page is not ready, so the
        // load is forwarded. If the promotion page has not answered yet, the load is not
        // forwarded.
        if (caller.equals(mChartboost)){
            cbResponse = true;
            mResponseForLocation.put(location, new Pair<>(ppResponse, cbResponse));
            if (ppResponse){
                if (!mPromotionPage.isLocationReady(location)) {
                    mDelegate.onLocationLoaded(location, caller);
                }
            }
        }
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        Pair<Boolean, Boolean> response = mResponseForLocation.get(location);

        // A session reset clears the promotion page flag and keeps Chartboost's, so the location
        // waits on the promotion page again. It is forwarded with this wrapper as caller. Because
        // it runs before the untracked check, it also creates a pair for a location not listed in
        // setLocations, making that location tracked.
        if ((error.getCode() == PublishingSDKErrors.PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION.getCode())){
            mResponseForLocation.put(location, new Pair<>(false, (response != null ? response.second : false)));
            mDelegate.onLocationFailed(location, error, this);
            return;
        }

        if (response == null){
            mDelegate.onLocationFailed(location, error, caller);
            return;
        }

        // A 'used' error from either source clears only that source's flag so a fresh answer is
        // awaited, and the error is forwarded directly.
        if (error.getCode() == PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR.getCode()){
            mResponseForLocation.put(location, new Pair<>(false, (response != null ? response.second : false)));
            mDelegate.onLocationFailed(location, error, caller);
            return;
        }

        if (error.getCode() == PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR.getCode()){
            mResponseForLocation.put(location, new Pair<>((response != null ? response.first : false), false));
            mDelegate.onLocationFailed(location, error, caller);
            return;
        }

        // Any other failure counts as a response. The outer delegate hears nothing until both
        // sources have answered, then gets a load if the other source is ready, else the failure.
        // Example: Chartboost fails first, flags (false,true), nothing forwarded; the promotion
        // page then fails, flags (true,true), Chartboost is not ready, so the failure is
        // forwarded.
        boolean ppResponse = response.first;
        boolean cbResponse = response.second;

        if (caller.equals(mPromotionPage)){
            ppResponse = true;
            mResponseForLocation.put(location, new Pair<>(ppResponse, cbResponse));
            if (cbResponse){
                if (mChartboost.isLocationReady(location)) {
                    mDelegate.onLocationLoaded(location, caller);
                } else {
                    mDelegate.onLocationFailed(location, error, caller);
                }
            }
        }

        if (caller.equals(mChartboost)){
            cbResponse = true;
            mResponseForLocation.put(location, new Pair<>(ppResponse, cbResponse));
            if (ppResponse){
                if (mPromotionPage.isLocationReady(location)) {
                    mDelegate.onLocationLoaded(location, caller);
                } else {
                    mDelegate.onLocationFailed(location, error, caller);
                }
            }
        }
    }

    @Override
    public void onRequiredAction(LocationMgrDelegate.Action action, Object object) {

    }

    @Override
    public void onShown(String location, Object caller) {
        mDelegate.onShown(location, caller);
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        mDelegate.onShowFailed(location, caller);
    }

    @Override
    public void onClosed(String location, Object caller) {
        // The flag is updated only when the caller is a Source; otherwise the previous value
        // remains.
        if (caller instanceof Source) {
            mClosedByBackButton = ((Source)caller).isClosedByBackButton();
        }
        mDelegate.onClosed(location, caller);

    }

    @Override
    public void onClicked(String location, Object caller) {
        mDelegate.onClicked(location, caller);
    }

    //Service methods
    @Override
    public boolean show(String location) {
        // Cleared so a close after this show reports only that show's back-button state.
        mClosedByBackButton = false;
        boolean retVal = false;
        Pair<Boolean, Boolean> response = mResponseForLocation.get(location);

        // Untracked locations are shown by Chartboost alone.
        if (response == null){
            return mChartboost.show(location);
        }

        // The promotion page is always tried first; Chartboost is tried only if it returns false.
        retVal = mPromotionPage.show(location);
        boolean ppResponse = response.first;
        boolean cbResponse = response.second;

        // Whichever source showed has its flag cleared, so it must answer again before it counts
        // as responded. Example: flags (true,true), the promotion page fails to show, Chartboost
        // shows, stored flags become (true,false). If neither shows, the flags stay as they were.
        if (!retVal){
            retVal = mChartboost.show(location);
            if (retVal){
                cbResponse = false;
            }
        } else {
            ppResponse = false;
        }
        mResponseForLocation.put(location, new Pair<>(ppResponse, cbResponse));
        return retVal;
    }

    @Override
    public boolean isLocationReady(String location) {
        Pair<Boolean, Boolean> response = mResponseForLocation.get(location);

        if (response == null){
            return mChartboost.isLocationReady(location);
        }

        // Ready means the promotion page is ready or, once it has answered without being ready,
        // that Chartboost is; before the promotion page answers, Chartboost readiness is ignored.
        if (mPromotionPage.isLocationReady(location)){
            return true;
        } else if (response.first) {
            return mChartboost.isLocationReady(location);
        }
        return false;
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public void enable(boolean e){
        // Both wrapped sources are enabled or disabled together.
        mChartboost.enable(e);
        mPromotionPage.enable(e);
    }

    @Override
    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }


    @Override
    public void setLocations(Map<String, Set<String>> locations) {
        mLocations = locations;
        // Clearing drops all old tracking, so locations absent from the new promotion page set
        // become Chartboost-only.
        mResponseForLocation.clear();
        // The promotion page receives the whole map, while Chartboost later gets a map holding
        // only its own key.
        mPromotionPage.setLocations(locations);
        // Both keys are expected; a missing one yields null and the loop or the contains call
        // throws NullPointerException.
        Set<String> cbLoc = locations.get("chartboost");
        Set<String> ppLoc = locations.get("promotionPage");
        for (String location : ppLoc) {
            // Every promotion page location is added to the Chartboost set so it has a fallback,
            // which changes the set held in the passed map in place. Each one then gets fresh
            // (false,false) flags.
            if (!cbLoc.contains(location)) {
                cbLoc.add(location);
            }
            mResponseForLocation.put(location, new Pair<>(false, false));
        }
        Map<String, Set<String>> cbLocMap = new HashMap<String, Set<String>>();
        cbLocMap.put("chartboost", cbLoc);
        mChartboost.setLocations(cbLocMap);
    }

    @Override
    public int getFirstDisplayAtSession(String location) {
        // Counters come from the promotion page for tracked locations and from Chartboost
        // otherwise.
        Pair<Boolean, Boolean> response = mResponseForLocation.get(location);
        if (response == null){
            return mChartboost.getFirstDisplayAtSession(location);
        }
        return mPromotionPage.getFirstDisplayAtSession(location);
    }

    @Override
    public int getTotalNumOfAppearancesInSession(String location) {
        Pair<Boolean, Boolean> response = mResponseForLocation.get(location);
        if (response == null){
            return mChartboost.getTotalNumOfAppearancesInSession(location);
        }
        return mPromotionPage.getTotalNumOfAppearancesInSession(location);
    }

    @Override
    public int getConfiguredNumOfAppearancesInSession(String location) {
        Pair<Boolean, Boolean> response = mResponseForLocation.get(location);
        if (response == null){
            // The location is not passed on here; the chosen source receives null.
            return mChartboost.getConfiguredNumOfAppearancesInSession(null);
        }
        return mPromotionPage.getConfiguredNumOfAppearancesInSession(null);
    }

    @Override
    public void setFirstDisplayAtSession(int firstDisplayAtSession, String source) {
        // source may name a source directly or be a location, which is then routed like the
        // getters above. The chosen source always gets null as its own argument.
        if (source.equals("chartboost")) {
            mChartboost.setFirstDisplayAtSession(firstDisplayAtSession, null);
        }
        else if (source.equals("promotionPage")) {
            mPromotionPage.setFirstDisplayAtSession(firstDisplayAtSession, null);
        }
        else {
            Pair<Boolean, Boolean> response = mResponseForLocation.get(source);
            if (response == null){
                mChartboost.setFirstDisplayAtSession(firstDisplayAtSession, null);
            }
            else {
                mPromotionPage.setFirstDisplayAtSession(firstDisplayAtSession, null);
            }
        }
    }

    @Override
    public void setConfiguredNumOfAppearancesInSession(int configuredNumOfAppearancesInSession, String source) {
        // Routing matches setFirstDisplayAtSession: an explicit source key wins, and any other
        // string is looked up as a tracked location.
        if (source.equals("chartboost")) {
            mChartboost.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
        }
        else if (source.equals("promotionPage")) {
            mPromotionPage.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
        }
        else {
            Pair<Boolean, Boolean> response = mResponseForLocation.get(source);
            if (response == null){
                mChartboost.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
            }
            else {
                mPromotionPage.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
            }
        }
    }

    @Override
    public void resetTotalNumOfAppearancesInSession(String source) {
        // A null source throws NullPointerException at this equals call.
        if (source.equals("chartboost")) {
            mChartboost.resetTotalNumOfAppearancesInSession(null);
        }
        else if (source.equals("promotionPage")) {
            mPromotionPage.resetTotalNumOfAppearancesInSession(null);
        }
        else {
            Pair<Boolean, Boolean> response = mResponseForLocation.get(source);
            if (response == null){
                mChartboost.resetTotalNumOfAppearancesInSession(null);
            }
            else {
                mPromotionPage.resetTotalNumOfAppearancesInSession(null);
            }
        }
    }

    @Override
    public void incrementTotalNumOfAppearancesInSession(String source) {
        // Increments and resets route the same way, so a location's counter changes on the same
        // source its getters read.
        if (source.equals("chartboost")) {
            mChartboost.incrementTotalNumOfAppearancesInSession(null);
        }
        else if (source.equals("promotionPage")) {
            mPromotionPage.incrementTotalNumOfAppearancesInSession(null);
        }
        else {
            Pair<Boolean, Boolean> response = mResponseForLocation.get(source);
            if (response == null){
                mChartboost.incrementTotalNumOfAppearancesInSession(null);
            }
            else {
                mPromotionPage.incrementTotalNumOfAppearancesInSession(null);
            }
        }
    }
}
