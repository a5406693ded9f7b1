/*
 * Robolectric tests of the social-game service, which signs the player in to Google Play Games and
 * shows leaderboards and achievements, checked through the events a game delegate records. start()
 * configures the labels "best" and "first", then waits for the SDK to report ready to Unity and
 * for the silent sign-in at start to either connect or fail. signIn() drives the interactive path:
 * fullConnect opens the sign-in dialog as an activity for a result, and the test completes it by
 * passing RESULT_OK to the app life-cycle manager. A sign-in is remembered in the activity's
 * shared preferences, which later tests rely on or clear.
 */
package com.privotec.publishingsdk.socialgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SocialGameTest {
    private Activity mActivity;
    private HttpServer mServer;
    /**
     * One delegate for the whole test; setUp registers it, and a test that resets the SDK mid-way
     * registers it again.
     */
    private final GameSocialDelegate mGame = new GameSocialDelegate();

    /** The game's own delegate, declaring every method as DelegateSyncMgr needs. */
    static class GameSocialDelegate implements SocialGameDelegate {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void leaderboardWillShow() {
            events.add("leaderboardWillShow");
        }

        public void leaderboardDidClose(boolean success) {
            events.add("leaderboardDidClose " + success);
        }

        public void achievementsWillShow() {
            events.add("achievementsWillShow");
        }

        public void achievementsDidClose(boolean success) {
            events.add("achievementsDidClose " + success);
        }

        public void socialServiceConnected() {
            events.add("connected");
        }

        public void connectDialogWillShow() {
            events.add("dialogWillShow");
        }

        public void connectDialogDidClose() {
            events.add("dialogDidClose");
        }

        /**
         * The reason is dropped; tests only need to know that a failure arrived.
         */
        public void connectionFailed(String reason) {
            events.add("failed");
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mServer = SdkTestSupport.serve("/remote-config/v4/", "{}");
        // Registered before start(), which waits on this delegate's events.
        ServiceManager.setSocialGameDelegate(mGame);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        SdkTestSupport.reset();
    }

    private SocialGameService start() throws Exception {
        // Maps the label "best" to the leaderboard id CgkI_best and "first" to the achievement id
        // CgkI_first; the service is then called with labels.
        String sections = ",\"socialGame\":{\"included\":true,\"leaderboardsIds\":{\"best\":\"CgkI_best\"},\"achievementsIds\":{\"first\":\"CgkI_first\"}}";
        SocialGameService socialGame = SdkTestSupport.startAsGame(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mServer), "", sections)).getSocialGameService();
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("OnPSDKReady"), 10000));
        // the silent sign-in of the start has its answer
        assertTrue(SdkTestSupport.runUntil(() -> mGame.events.contains("failed") || mGame.events.contains("connected"), 5000));
        return socialGame;
    }

    /**
     * True as soon as the event is anywhere in the list, earlier entries included, which is why a
     * test clears events before waiting on a repeat.
     */
    private boolean gameGot(String event) throws InterruptedException {
        return SdkTestSupport.runUntil(() -> mGame.events.contains(event), 5000);
    }

    private void signIn(SocialGameService socialGame) throws Exception {
        socialGame.fullConnect();
        assertTrue(gameGot("dialogWillShow"));
        ShadowActivity.IntentForResult signIn = shadowOf(mActivity).getNextStartedActivityForResult();
        // The dialog is the sign-in resolution, started under REQUEST_RESOLVE_ERROR.
        assertEquals(SocialGameService.REQUEST_RESOLVE_ERROR, signIn.requestCode);
        // Reporting success for that request code completes the sign-in; no data intent is needed.
        ServiceManager.instance().getAppLifeCycleMgr().onActivityResult(signIn.requestCode, Activity.RESULT_OK, null);
        assertTrue(gameGot("connected"));
    }

    @Test
    public void fullConnectSignsThePlayerInThroughTheDialog() throws Exception {
        SocialGameService socialGame = start();
        // With no earlier sign-in, the silent attempt at start fails and the player is not
        // connected.
        assertTrue(gameGot("failed"));
        assertFalse(socialGame.isConnected());

        signIn(socialGame);

        // The dialog is reported closed before the connection.
        assertTrue(mGame.events.indexOf("dialogDidClose") < mGame.events.indexOf("connected"));
        assertTrue(socialGame.isConnected());
        socialGame.disConnect();
        // After disconnecting, no user name is available.
        assertNull(socialGame.getUserName());
    }

    @Test
    public void aPlayerWhoSignedInOnceConnectsWithoutTheDialogNextTime() throws Exception {
        signIn(start());
        // Resets the SDK but not the activity's preferences, so the stored sign-in lets the second
        // start connect without the dialog; the delegate is registered again after the reset.
        SdkTestSupport.reset();
        mGame.events.clear();
        ServiceManager.setSocialGameDelegate(mGame);
        SocialGameService socialGame = start();

        assertTrue(gameGot("connected"));
        assertFalse(mGame.events.contains("dialogWillShow"));
        assertTrue(socialGame.isConnected());
    }

    @Test
    public void aPlayerWhoSignedOutHearsTheNextSignIn() throws Exception {
        SocialGameService socialGame = start();
        signIn(socialGame);
        // Clearing the stored sign-in stands for a player who signed out.
        mActivity.getSharedPreferences(GoogleApiClient.SIGN_IN_PREFERENCES, 0).edit().clear().commit();
        mGame.events.clear();

        // The silent connect now fails, so the dialog path has to work again.
        socialGame.connect();
        assertTrue(gameGot("failed"));
        signIn(socialGame);
    }

    @Test
    public void theLeaderboardShowsEachTimeWithItsMappedId() throws Exception {
        SocialGameService socialGame = start();
        signIn(socialGame);

        // Runs twice to show the leaderboard can be opened again after it closes.
        for (int i = 0; i < 2; i++) {
            assertTrue(socialGame.showLeaderboards("best"));
            ShadowActivity.IntentForResult screen = shadowOf(mActivity).getNextStartedActivityForResult();
            assertEquals(SocialGameService.GOOGLE_SERVICE_SHOW_LEADER, screen.requestCode);
            // The screen receives the id mapped from the label, not the label itself.
            assertEquals("CgkI_best", screen.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
            // Closing the screen with RESULT_CANCELED still counts as a successful show, as the
            // "leaderboardDidClose true" count below expects.
            ServiceManager.instance().getAppLifeCycleMgr().onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
            SdkTestSupport.runUntil(() -> false, 100);
        }

        assertEquals(2, Collections.frequency(mGame.events, "leaderboardWillShow"));
        assertEquals(2, Collections.frequency(mGame.events, "leaderboardDidClose true"));
        // A label with no mapping is refused.
        assertFalse(socialGame.showLeaderboards("unknown"));
    }

    @Test
    public void achievementsAndScoresNeedAConnectionAndAKnownLabel() throws Exception {
        SocialGameService socialGame = start();
        // Before sign-in, scores and the achievements screen are refused.
        assertFalse(socialGame.submitScore("best", 10));
        assertFalse(socialGame.showAchievements());
        signIn(socialGame);

        assertTrue(socialGame.submitScore("best", 10));
        // Only configured labels are accepted; "worst" has no mapping.
        assertFalse(socialGame.submitScore("worst", 10));
        assertTrue(socialGame.unlockAchievement("first"));
        assertTrue(socialGame.revealAchievement("first"));
        assertTrue(socialGame.submitAchievements("first", 3));
        // The raw achievement id is not accepted in place of its label.
        assertFalse(socialGame.unlockAchievement("CgkI_first"));
    }
}
