/*
 * Robolectric tests of the location manager over the interstitial source. Each test starts the SDK
 * as a game with a local config whose locations draw from interstitial providers, then reports,
 * checks and shows locations and reads the messages the game hears. The start helper places its
 * three arguments into the locationMgr and interstitial sections and waits for OnPSDKReady. The
 * tests cover the gates that hold a location back: reports, sessions, level, intervals,
 * per-session caps, disabling and ad removal. They also cover provider fallback and failure, and
 * settings fetched later from the remote-config server.
 */
package com.privotec.publishingsdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;

import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.unity.UnityLocationMgrDelegate;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationMgrTest {
    /**
     * The value that isLocationReady and show are expected to return for a ready interstitial
     * location; 0 means not ready or not shown.
     */
    private static final long INTERSTITIAL_ATTRIBUTES = 5;
    /**
     * A single provider entry with its ad key, used as the providers list in most tests.
     */
    private static final String ADMOB = "{\"provider\":\"admob\",\"adKey\":\"ca-app-pub-int\"}";

    private Activity mActivity;
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceManager.setLocationMgrDelegate(new UnityLocationMgrDelegate());
        mServer = SdkTestSupport.serve("/remote-config/v4/", "{}");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        SdkTestSupport.reset();
    }

    /**
     * The arguments are spliced into JSON text. locationMgrSettings goes inside the locationMgr
     * object after locations and needs a leading comma, locations is the body of the locations
     * object, and providers is the body of interstitialsProviders. For example, start("",
     * "\"menu\":{\"source\":[\"interstitial\"]}", ADMOB) gives one menu location with one
     * provider.
     */
    private LocationMgr start(String locationMgrSettings, String locations, String providers) throws Exception {
        String sections = ",\"locationMgr\":{\"included\":true,\"sources\":{\"interstitial\":{}" + "}"
                + ",\"locations\":{" + locations + "}" + locationMgrSettings + "}"
                + ",\"interstitial\":{\"included\":true,\"interstitialsProviders\":[" + providers + "]}";
        ServiceManager serviceManager = SdkTestSupport.startAsGame(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mServer), "", sections));
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("OnPSDKReady"), 10000));
        return serviceManager.getLocationMgr();
    }

    @Test
    public void aReadyLocationShowsAndTheGameHearsShownThenClosed() throws Exception {
        LocationMgr locationMgr = start("", "\"menu\":{\"source\":[\"interstitial\"]}", ADMOB);
        assertTrue(SdkTestSupport.unityGot("OnLocMgrConfigurationLoaded", 5000));
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 5000));

        locationMgr.reportLocation("menu");
        // A reported location with a ready source is ready, and show then returns the same value.
        assertEquals(INTERSTITIAL_ATTRIBUTES, locationMgr.isLocationReady("menu"));
        assertEquals(INTERSTITIAL_ATTRIBUTES, locationMgr.show("menu"));
        assertTrue(locationMgr.isViewVisible());

        assertTrue(SdkTestSupport.unityGot("OnClosed", 5000));
        List<String> messages = SdkTestSupport.unityMessages();
        // OnShown must come before OnClosed, and after the close the view must no longer be
        // visible.
        assertTrue(messages.indexOf("OnShown") >= 0 && messages.indexOf("OnShown") < messages.indexOf("OnClosed"));
        assertFalse(locationMgr.isViewVisible());
        assertFalse(locationMgr.isClosedByBackButton());
    }

    @Test
    public void showNeedsAReportAndAReadySource() throws Exception {
        LocationMgr locationMgr = start("", "\"menu\":{\"source\":[\"interstitial\"]},\"off\":{\"source\":[\"none\"]}", ADMOB);
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 5000));

        // Without a prior report, show returns 0 even for a configured location.
        assertEquals(0, locationMgr.show("menu"));
        // off draws from a source named none, which is absent from the sources, so off counts as
        // configured yet is never ready.
        locationMgr.reportLocation("off");
        assertTrue(locationMgr.isLocationConfigured("off"));
        assertEquals(0, locationMgr.isLocationReady("off"));
        assertEquals(0, locationMgr.show("off"));
        assertFalse(locationMgr.isLocationConfigured("unknown"));
    }

    @Test
    public void gatesHoldTheLocationBack() throws Exception {
        // level 3 and a 60-second interval apply to the whole manager. menu shows from session 1
        // on every second report, so the first report leaves it unready and the second makes it
        // ready; later starts at session 2, so it stays unready in this first session.
        LocationMgr locationMgr = start(",\"level\":3,\"timeIntervalSequence\":[60]",
                "\"menu\":{\"source\":[\"interstitial\"],\"firstDisplayAtSession\":1,\"showEveryXDisplays\":2},"
                        + "\"later\":{\"source\":[\"interstitial\"],\"firstDisplayAtSession\":2,\"showEveryXDisplays\":1}", ADMOB);
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 5000));

        // every second report
        locationMgr.reportLocation("menu");
        assertEquals(0, locationMgr.isLocationReady("menu"));
        locationMgr.reportLocation("menu");
        assertEquals(INTERSTITIAL_ATTRIBUTES, locationMgr.isLocationReady("menu"));
        // from the second session
        assertEquals(0, locationMgr.isLocationReady("later"));
        // from the level, once the game asks for it
        locationMgr.levelOfFirstPopupStatus(true);
        assertEquals(0, locationMgr.isLocationReady("menu"));
        ServiceManager.instance().reportLevel(3);
        assertEquals(INTERSTITIAL_ATTRIBUTES, locationMgr.isLocationReady("menu"));
        // the interval after a close
        locationMgr.reportLocation("menu");
        assertEquals(INTERSTITIAL_ATTRIBUTES, locationMgr.show("menu"));
        assertTrue(SdkTestSupport.unityGot("OnClosed", 5000));
        // The test waits for a fresh OnLocationLoaded after the close, so menu being unready below
        // comes from the 60-second interval and not from a reload still in progress.
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().lastIndexOf("OnLocationLoaded") > SdkTestSupport.unityMessages().indexOf("OnClosed"), 5000));
        // Two reports satisfy showEveryXDisplays of 2, which leaves only the interval to hold menu
        // back.
        locationMgr.reportLocation("menu");
        locationMgr.reportLocation("menu");
        assertEquals(0, locationMgr.isLocationReady("menu"));
        // while disabled
        locationMgr.enable(false);
        assertFalse(locationMgr.isLocationConfigured("menu"));
    }

    @Test
    public void appearancesPerSessionAndPsdkReadinessGate() throws Exception {
        // numOfAppearancesInSession of 1 allows the interstitial source one show per session, so a
        // second report after the close gives 0.
        LocationMgr locationMgr = start(",\"sources\":{\"interstitial\":{\"numOfAppearancesInSession\":1}}",
                "\"menu\":{\"source\":[\"interstitial\"]}", ADMOB);
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 5000));
        locationMgr.reportLocation("menu");
        locationMgr.show("menu");
        assertTrue(SdkTestSupport.unityGot("OnClosed", 5000));
        // The condition never holds, so this simply waits 300 ms and lets work queued after the
        // close run.
        SdkTestSupport.runUntil(() -> false, 300);

        locationMgr.reportLocation("menu");
        assertEquals(0, locationMgr.isLocationReady("menu"));

        // After onPaused, the readiness check that ignores PSDK readiness still gives 0 for none,
        // a source absent from the config. The cast relies on the returned manager implementing
        // LocationMgrInternal.
        ServiceManager.instance().getAppLifeCycleMgr().onPaused();
        assertEquals(0, ((com.privotec.publishingsdk.services.LocationMgrInternal) locationMgr).isLocationReadyIgnorePsdkReadiness("none"));
    }

    @Test
    public void aShorterIntervalListFetchedLaterKeepsItsLastInterval() throws Exception {
        // the first fetch fails, so the next resume fetches again
        mServer.stop(0);
        AtomicInteger fetches = new AtomicInteger();
        // fetches counts every request, and the answer after the failure carries a one-entry
        // interval list of [60].
        mServer = SdkTestSupport.serveAfterAFailure("/remote-config/v4/", "{\"locationMgr\":{\"timeIntervalSequence\":[60]}}", fetches);
        // Locally the intervals are [5,60]. Each show polls for up to 10000 ms, reporting on every
        // pass, so the 5-second interval after the first close can run out.
        LocationMgr locationMgr = start(",\"timeIntervalSequence\":[5,60]", "\"menu\":{\"source\":[\"interstitial\"]}", ADMOB);
        for (int show = 0; show < 2; show++) {
            assertTrue(SdkTestSupport.runUntil(() -> {
                locationMgr.reportLocation("menu");
                return locationMgr.isLocationReady("menu") == INTERSTITIAL_ATTRIBUTES;
            }, 10000));
            assertEquals(INTERSTITIAL_ATTRIBUTES, locationMgr.show("menu"));
            assertTrue(SdkTestSupport.runUntil(() -> !locationMgr.isViewVisible(), 5000));
        }

        // The pause and resume trigger the second fetch, and the test then waits 500 ms for its
        // list to apply. After two shows, [60] has no third entry, so its last entry of 60 seconds
        // holds menu back.
        ServiceManager.instance().getAppLifeCycleMgr().onPaused();
        ServiceManager.instance().getAppLifeCycleMgr().onResume();
        assertTrue(SdkTestSupport.runUntil(() -> fetches.get() == 2, 5000));
        SdkTestSupport.runUntil(() -> false, 500);

        locationMgr.reportLocation("menu");
        assertEquals(0, locationMgr.isLocationReady("menu"));
    }

    @Test
    public void anAdMobEntryFetchedWithoutAKeyUsesTheLocalKey() throws Exception {
        mServer.stop(0);
        // The fetched config has a provider entry with no adKey; the location still shows, so the
        // local entry's key must be used.
        mServer = SdkTestSupport.serve("/remote-config/v4/", "{\"interstitial\":{\"interstitialsProviders\":[{\"provider\":\"admob\"}]}}");
        LocationMgr locationMgr = start("", "\"menu\":{\"source\":[\"interstitial\"]}", ADMOB);
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 5000));
        SdkTestSupport.runUntil(() -> false, 500);

        locationMgr.reportLocation("menu");
        assertEquals(INTERSTITIAL_ATTRIBUTES, locationMgr.show("menu"));
    }

    @Test
    public void aPurchaseAnswerBeforeAnyProviderIsConfiguredIsIgnored() throws Exception {
        // The interstitial section lists no providers here, so no provider is configured when the
        // purchase answer arrives.
        String sections = ",\"locationMgr\":{\"included\":true,\"sources\":{\"interstitial\":{}},\"locations\":{\"menu\":{\"source\":[\"interstitial\"]}}}"
                + ",\"interstitial\":{\"included\":true}";
        LocationMgr locationMgr = SdkTestSupport.startAsGame(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mServer), "", sections)).getLocationMgr();
        assertTrue(SdkTestSupport.unityGot("OnPSDKReady", 10000));

        // Completing an in-app purchase action with a placement pair must not make menu ready.
        locationMgr.completeRequiredAction(LocationMgrDelegate.Action.IN_APP_PURCHASE, new Pair<String, Integer>("placement", 1));

        assertEquals(0, locationMgr.isLocationReady("menu"));
    }

    @Test
    public void allProvidersFailingReportsTheLocationFailed() throws Exception {
        // Both entries carry blank keys, one a lone space and one a space, semicolon and space,
        // and the game must hear OnLocationFailed.
        LocationMgr locationMgr = start("", "\"menu\":{\"source\":[\"interstitial\"]}",
                "{\"provider\":\"applovin\",\"adKey\":\" \"},{\"provider\":\"startapp\",\"adKey\":\" ; \"}");

        assertTrue(SdkTestSupport.unityGot("OnLocationFailed", 5000));
        assertEquals(0, locationMgr.isLocationReady("menu"));
        // the next pass after the delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0, locationMgr.isLocationReady("menu"));
    }

    @Test
    public void aFailingProviderPassesToTheNext() throws Exception {
        // The first entry's blank key fails and the second's dev;app key loads, so the show
        // succeeds through the second provider.
        LocationMgr locationMgr = start("", "\"menu\":{\"source\":[\"interstitial\"]}",
                "{\"provider\":\"applovin\",\"adKey\":\" \"},{\"provider\":\"startapp\",\"adKey\":\"dev;app\"}");
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 5000));
        locationMgr.reportLocation("menu");

        assertEquals(INTERSTITIAL_ATTRIBUTES, locationMgr.show("menu"));
        assertTrue(SdkTestSupport.unityGot("OnClosed", 5000));
    }

    @Test
    public void purchasingAdRemovalDisablesTheLocationsForGood() throws Exception {
        LocationMgr locationMgr = start("", "\"menu\":{\"source\":[\"interstitial\"]}", ADMOB);
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 5000));

        // After purchaseAd, a later enable(true) does not bring menu back, and a report leaves it
        // neither configured nor ready.
        ServiceManager.instance().purchaseAd();
        locationMgr.enable(true);
        locationMgr.reportLocation("menu");

        assertFalse(locationMgr.isLocationConfigured("menu"));
        assertEquals(0, locationMgr.isLocationReady("menu"));
    }
}
