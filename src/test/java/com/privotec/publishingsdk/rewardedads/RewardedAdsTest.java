/*
 * Robolectric tests that start the SDK as a game, with a local HTTP server answering the
 * remote-config fetch, and check which rewarded-ad events reach the game's delegate, Unity or the
 * analytics log. Each test builds the rewardedAds config section from provider key fragments
 * through start(), which first installs either the test's own delegate or a plain Unity one. SDK
 * work runs asynchronously, so tests poll with runUntil and a timeout instead of asserting right
 * after a call. SdkTestSupport is reset before and after every test, and the Fyber tests end
 * playback by feeding activity results through the app life-cycle manager.
 */
package com.privotec.publishingsdk.rewardedads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fyber.requesters.RewardedVideoRequester;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsService;
import com.privotec.publishingsdk.unity.UnityRewardedAdsDelegate;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest {
    /**
     * JSON members without braces, meant to be comma-joined and spliced into the rewardedAds
     * object by start(); ADCOLONY carries both an application id and a zone id.
     */
    private static final String ADCOLONY = "\"adColonyApplicationId\":\"app\",\"adColonyZoneId\":\"zone\"";
    private static final String VUNGLE = "\"vungleApplicationId\":\"vungle\"";

    private Activity mActivity;
    private HttpServer mServer;
    /**
     * Null unless a test sets it before start(), in which case the service reports to this
     * delegate instead of a plain Unity one.
     */
    private GameRewardedAdsDelegate mGame;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // the game's version, which AdColony's options carry
        shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName()).versionName = "1.0";
        // Serves an empty config for the fetch; tearDown stops it, and one test replaces it with
        // its own server.
        mServer = SdkTestSupport.serve("/remote-config/v4/", "{}");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        SdkTestSupport.reset();
    }

    /**
     * The section starts with a comma so it can follow the rest of the psdk document:
     * start(ADCOLONY) yields
     * ,"rewardedAds":{"included":true,"adColonyApplicationId":"app","adColonyZoneId":"zone"}. The
     * delegate is installed before the SDK starts.
     */
    private RewardedAdsService start(String keys) throws Exception {
        ServiceManager.setRewardedAdsDelegate(mGame != null ? mGame : new UnityRewardedAdsDelegate());
        String sections = ",\"rewardedAds\":{\"included\":true," + keys + "}";
        return SdkTestSupport.startAsGame(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mServer), "", sections)).getRewardedAdsService();
    }

    /**
     * Collects, in log order, the analytics events logged under the AdsProviderDelegate tag with
     * the prefix stripped, so "Log Analytics Event :: Rewarded Ads View ..." becomes "Rewarded Ads
     * View ..."; other lines of that tag are skipped.
     */
    private static List<String> analytics() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsProviderDelegate")) {
            if (item.msg.startsWith("Log Analytics Event :: ")) {
                events.add(item.msg.substring("Log Analytics Event :: ".length()));
            }
        }
        return events;
    }

    /** A game's own delegate: DelegateSyncMgr finds only the methods a class itself declares. */
    static class GameRewardedAdsDelegate extends UnityRewardedAdsDelegate {
        /**
         * Callbacks append here while the test reads it inside runUntil polls, hence the
         * synchronized wrapper.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        private void record(String event) {
            // Appends " playing" when the service counts an ad as playing at the moment of the
            // callback, so "reward playing" shows the reward arrived before playback ended.
            events.add(event + (ServiceManager.instance().getRewardedAdsService().isAdPlaying() ? " playing" : ""));
        }

        @Override
        public void adIsReady() {
            record("ready");
        }

        @Override
        public void adIsNotReady() {
            record("notReady");
        }

        @Override
        public void adWillShow() {
            record("willShow");
        }

        @Override
        public void adDidClose() {
            record("didClose");
        }

        @Override
        public void adShouldReward() {
            record("reward");
        }

        @Override
        public void adShouldNotReward() {
            record("noReward");
        }
    }

    /** A game's delegate that declares the reward alone: the other events are not called. */
    static class GameRewardOnlyDelegate extends GameRewardedAdsDelegate {
        @Override
        public void adShouldReward() {
            // Overridden only so this class itself declares the method; the call still records
            // through the parent.
            super.adShouldReward();
        }
    }

    @Test
    public void aReadyProviderReachesUnity() throws Exception {
        RewardedAdsService rewardedAds = start(ADCOLONY + "," + VUNGLE);

        assertTrue(SdkTestSupport.unityGot("OnRewardedAdIsReady", 10000));
        assertTrue(rewardedAds.isAdReady());
    }

    @Test
    public void showPlaysTheFirstReadyProviderAndRewards() throws Exception {
        // AdColony comes before Vungle in the waterfall, whatever the order of the keys
        mGame = new GameRewardedAdsDelegate();
        RewardedAdsService rewardedAds = start(VUNGLE + "," + ADCOLONY);
        assertTrue(SdkTestSupport.runUntil(() -> mGame.events.contains("ready"), 10000));

        assertTrue(rewardedAds.showAd());
        // Matching on toString finds the close whether or not it was recorded with " playing".
        assertTrue(SdkTestSupport.runUntil(() -> mGame.events.toString().contains("didClose"), 5000));

        // Index 0 holds the ready event, so the show and then the reward follow, both while the ad
        // still counts as playing.
        assertEquals("willShow playing", mGame.events.get(1));
        assertEquals("reward playing", mGame.events.get(2));
        assertFalse(rewardedAds.isAdPlaying());
        // AdColony is named although Vungle's keys came first, and the counter reads 1 for the
        // first view of the session.
        assertEquals("Rewarded Ads View Ad Provider=AdColony Times Per Session=1", analytics().get(0));
        assertEquals("Rewarded Ads Reward Achieved Ad Provider=AdColony Times Per Session=1", analytics().get(1));
        // Ends this session so the second part starts the SDK afresh with a delegate that declares
        // only the reward callback.
        SdkTestSupport.reset();

        mGame = new GameRewardOnlyDelegate();
        RewardedAdsService again = start(ADCOLONY);
        // The reward-only delegate hears no ready event, so readiness is polled from the service
        // instead.
        assertTrue(SdkTestSupport.runUntil(again::isAdReady, 10000));
        assertTrue(again.showAd());
        assertTrue(SdkTestSupport.runUntil(() -> mGame.events.contains("reward playing"), 5000));
        // Only the reward reached it: the callbacks this class does not declare itself are not
        // delivered.
        assertEquals(1, mGame.events.size());
    }

    @Test
    public void anAdColonyThatCouldNotStartStaysOffWhenItsKeyGoes() throws Exception {
        // without the game's version AdColony is not configured
        shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName()).versionName = null;
        // Replaces the empty-config server with one that counts its config requests in fetches and
        // serves a config setting adColonyZoneId to an empty string.
        mServer.stop(0);
        AtomicInteger fetches = new AtomicInteger();
        mServer = SdkTestSupport.serveAfterAFailure("/remote-config/v4/", "{\"rewardedAds\":{\"adColonyZoneId\":\"\"}}", fetches);
        RewardedAdsService rewardedAds = start(ADCOLONY);
        // The first fetch has come in; the idle 500 ms run that follows lets the SDK act on it
        // before readiness is checked.
        assertTrue(SdkTestSupport.runUntil(() -> fetches.get() == 1, 10000));
        SdkTestSupport.runUntil(() -> false, 500);
        assertFalse(rewardedAds.isAdReady());

        // Pausing and resuming the app makes the SDK fetch the config again, seen as the second
        // request below.
        ServiceManager.instance().getAppLifeCycleMgr().onPaused();
        ServiceManager.instance().getAppLifeCycleMgr().onResume();
        assertTrue(SdkTestSupport.runUntil(() -> fetches.get() == 2, 5000));
        SdkTestSupport.runUntil(() -> false, 500);

        // AdColony, which could not start, stays off once the fetched config empties its zone id.
        assertFalse(rewardedAds.isAdReady());
    }

    @Test
    public void withoutAnyReadyProviderTheGameHearsNotReady() throws Exception {
        // A whitespace-only Vungle id leaves no provider that can become ready.
        RewardedAdsService rewardedAds = start("\"vungleApplicationId\":\" \"");

        assertTrue(SdkTestSupport.unityGot("OnRewardedAdIsNotReady", 10000));
        assertFalse(rewardedAds.isAdReady());
        assertFalse(rewardedAds.showAd());
    }

    @Test
    public void fyberAloneComesBackThroughTheGamesActivityResult() throws Exception {
        mGame = new GameRewardedAdsDelegate();
        RewardedAdsService rewardedAds = start("\"fyberAppId\":\"fyber\"," + VUNGLE);
        assertTrue(SdkTestSupport.runUntil(() -> mGame.events.contains("ready"), 20000));
        assertTrue(rewardedAds.showAd());
        // Lets the show run so the started activity is recorded before it is read.
        SdkTestSupport.runUntil(() -> false, 100);
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        // Fyber plays in its own activity started for a result, with Fyber's play action.
        assertEquals(RewardedVideoRequester.ACTION_PLAY, started.intent.getAction());

        Intent finished = new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED");
        // A result under any other request code is not consumed: onActivityResult returns false
        // and no close reaches the game.
        assertFalse(ServiceManager.instance().getAppLifeCycleMgr().onActivityResult(started.requestCode + 1, Activity.RESULT_OK, finished));
        assertFalse(mGame.events.toString().contains("didClose"));
        // The matching request code is consumed, and its CLOSE_FINISHED status closes the ad with
        // a reward.
        assertTrue(ServiceManager.instance().getAppLifeCycleMgr().onActivityResult(started.requestCode, Activity.RESULT_OK, finished));

        assertTrue(SdkTestSupport.runUntil(() -> mGame.events.toString().contains("didClose"), 5000));
        assertTrue(mGame.events.contains("reward playing"));
        assertFalse(mGame.events.toString().contains("Vungle"));
    }

    @Test
    public void aVideoLeftBeforeItsEndIsNotRewarded() throws Exception {
        mGame = new GameRewardedAdsDelegate();
        RewardedAdsService rewardedAds = start("\"fyberAppId\":\"fyber\"");
        assertTrue(SdkTestSupport.runUntil(() -> mGame.events.contains("ready"), 20000));
        rewardedAds.showAd();
        SdkTestSupport.runUntil(() -> false, 100);
        int requestCode = shadowOf(mActivity).getNextStartedActivityForResult().requestCode;

        // A cancelled result with CLOSE_ABORTED stands for a video left before its end.
        ServiceManager.instance().getAppLifeCycleMgr().onActivityResult(requestCode, Activity.RESULT_CANCELED,
                new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_ABORTED"));

        assertTrue(SdkTestSupport.runUntil(() -> mGame.events.toString().contains("didClose"), 5000));
        // The game hears the no-reward callback instead, still during playback.
        assertTrue(mGame.events.contains("noReward playing"));
        assertFalse(mGame.events.contains("reward playing"));
    }
}
