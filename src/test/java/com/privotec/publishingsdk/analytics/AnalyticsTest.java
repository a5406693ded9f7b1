/*
 * Robolectric tests that start the SDK against a local HTTP server. The server answers the
 * remote-config, collect, engage and kinesis paths from mAnswers and records each request in
 * mReceived as its path, a space, and its body. The helpers parse those records: event names from
 * collect bodies, and Kinesis records whose Data fields hold base64 JSON. start builds the SDK
 * JSON with an analytics section and a test advertising id, then resumes and marks the app ready.
 * Sending is asynchronous, so checks poll through eventually for up to 15 s, and a check that
 * throws counts as not yet true.
 */
package com.privotec.publishingsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.unity.UnityStartupDelegate;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static final String TT_KEY = SdkTestSupport.TT_KEY;

    private Activity mActivity;
    private HttpServer mServer;
    /**
     * Synchronized because the server's threads add to it while the test reads.
     */
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Path to reply body; a test may change it before the server is started.
     */
    private final Map<String, String> mAnswers = new HashMap<>();
    /**
     * Each entry is the decision point, a space, and the engagement JSON.
     */
    private final List<String> mEngagements = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Cleared before and after each test, so one test's SDK state does not leak into the next.
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty remote configuration leaves the local analytics section in force.
        mAnswers.put("/remote-config/v4/", "{}");
        mAnswers.put("/collect", "{}");
        mAnswers.put("/engage", "{\"parameters\":{\"offer\":\"coins\"}}");
        // Zero failed records tells the client that Kinesis took every record.
        mAnswers.put("/kinesis", "{\"FailedRecordCount\":0}");
        mServer = SdkTestSupport.serve(mAnswers, mReceived);
        // Points the Kinesis endpoint property at this server's /kinesis path.
        System.setProperty("com.amazonaws.kinesis.endpoint", "http://" + SdkTestSupport.domain(mServer) + "/kinesis");
        ServiceManager.setAnalyticsDelegate((decisionPoint, engagement) -> mEngagements.add(decisionPoint + " " + engagement));
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        mServer.stop(0);
        System.clearProperty("com.amazonaws.kinesis.endpoint");
    }

    /**
     * Returns a section beginning with a comma so it can be appended to the SDK JSON. ddnaExtra is
     * spliced inside deltaDna, for example ,"activateUsers":0.
     */
    private String analytics(String ddnaExtra) {
        String domain = "http://" + SdkTestSupport.domain(mServer);
        return ",\"analytics\":{\"included\":true,"
                + "\"ttAnalytics\":{\"key\":\"" + TT_KEY + "\",\"interval\":1},"
                + "\"deltaDna\":{\"key\":\"env-key\",\"collectUrl\":\"" + domain + "/collect\",\"engageUrl\":\"" + domain + "/engage\",\"flushRate\":1" + ddnaExtra + "}}";
    }

    private ServiceManager start(String sections) throws Exception {
        // The test advertising id "ad-id" later appears as each TT record's userId.
        String json = SdkTestSupport.psdk(SdkTestSupport.domain(mServer), ",\"idfaForTesting\":\"ad-id\"", sections);
        ServiceManager serviceManager = SdkTestSupport.start(mActivity, json, new UnityStartupDelegate());
        // Resume and then appIsReady, so the session starts as it does in a running game.
        serviceManager.getAppLifeCycleMgr().onResume();
        serviceManager.getAppLifeCycleMgr().appIsReady();
        return serviceManager;
    }

    /** The events the DeltaDNA collect server got. */
    private List<String> ddnaEvents() throws Exception {
        List<String> events = new ArrayList<>();
        // Copied first, so the server can keep adding while this loops.
        for (String request : new ArrayList<>(mReceived)) {
            if (request.startsWith("/collect ")) {
                // 9 is the length of "/collect ", the prefix before the JSON body.
                JSONArray list = new JSONObject(request.substring(9)).getJSONArray("eventList");
                for (int i = 0; i < list.length(); i++) {
                    events.add(list.getJSONObject(i).getString("eventName"));
                }
            }
        }
        return events;
    }

    /** The TT analytics records Kinesis got. */
    private List<JSONObject> kinesisRecords() throws Exception {
        List<JSONObject> records = new ArrayList<>();
        for (String request : new ArrayList<>(mReceived)) {
            if (request.startsWith("/kinesis/ ")) {
                // 10 is the length of "/kinesis/ ".
                JSONArray list = new JSONObject(request.substring(10)).getJSONArray("Records");
                for (int i = 0; i < list.length(); i++) {
                    records.add(new JSONObject(new String(Base64.getDecoder().decode(list.getJSONObject(i).getString("Data")), StandardCharsets.UTF_8)));
                }
            }
        }
        return records;
    }

    private List<String> kinesisEvents() throws Exception {
        List<String> events = new ArrayList<>();
        for (JSONObject record : kinesisRecords()) {
            // A record without an eventName is named by its type field.
            events.add(record.optString("eventName", record.getString("type")));
        }
        return events;
    }

    private boolean eventually(Check check) throws Exception {
        return SdkTestSupport.runUntil(() -> {
            try {
                return check.holds();
            } catch (Exception e) {
                return false;
            }
        }, 15000);
    }

    /**
     * Like a supplier of booleans, but allowed to throw, so JSON parsing can sit inside a check.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    @Test
    public void eventsReachTheAgentsTheTargetsChoose() throws Exception {
        ServiceManager serviceManager = start(analytics(""));
        serviceManager.getAnalytics().logEvent(6, "bothAgents", new JSONObject().put("level", 3), false);
        serviceManager.getAnalytics().logEvent(4, "deltaDnaOnly", null, false);
        serviceManager.getAnalytics().logEvent(2, "ttOnly", null, false);
        serviceManager.getAnalytics().logComplexEvent("complex", new JSONObject());

        // Waits for the events that come last, then checks the rest in one pass.
        assertTrue(eventually(() -> ddnaEvents().contains("complex") && kinesisEvents().contains("ttOnly") && kinesisEvents().contains("sessionStart")));
        assertTrue(ddnaEvents().contains("bothAgents"));
        assertTrue(ddnaEvents().contains("deltaDnaOnly"));
        assertFalse(ddnaEvents().contains("ttOnly"));
        assertTrue(kinesisEvents().contains("bothAgents"));
        assertFalse(kinesisEvents().contains("deltaDnaOnly"));
        assertFalse(kinesisEvents().contains("complex"));
        for (JSONObject record : kinesisRecords()) {
            assertEquals("ad-id", record.getString("userId"));
        }
    }

    @Test
    public void timedEventsAreSentWhenTheyEnd() throws Exception {
        ServiceManager serviceManager = start(analytics(""));
        // A timed event (last argument true) is held until endLogEvent.
        serviceManager.getAnalytics().logEvent(6, "timed", new JSONObject(), true);
        assertTrue(eventually(() -> kinesisEvents().contains("sessionStart")));
        assertFalse(kinesisEvents().contains("timed"));
        serviceManager.getAnalytics().endLogEvent("timed", new HashMap<String, String>());
        // an ended event is not sent again when the game stops
        serviceManager.getAppLifeCycleMgr().onStop();

        // Stopping the game sends gameEnded to deltaDna.
        assertTrue(eventually(() -> kinesisEvents().contains("timed") && ddnaEvents().contains("gameEnded")));
        // Exactly one copy, though the event was both ended and open at the stop.
        assertEquals(1, Collections.frequency(ddnaEvents(), "timed"));
        for (JSONObject record : kinesisRecords()) {
            if ("timed".equals(record.optString("eventName"))) {
                // An ended timed event carries its duration.
                assertTrue(record.getJSONObject("params").has("eventDuration"));
            }
        }
    }

    @Test
    public void fetchedConfigurationRemovesAndKeepsAgents() throws Exception {
        // The fetched section gives deltaDna no key, which removes that agent, and gives TT
        // analytics its key, which keeps it.
        mAnswers.put("/remote-config/v4/", "{\"analytics\":{\"deltaDna\":{},\"ttAnalytics\":{\"key\":\"" + TT_KEY + "\"}}}");
        // Served again on a fresh server with the same maps before the SDK starts.
        mServer.stop(0);
        mServer = SdkTestSupport.serve(mAnswers, mReceived);
        ServiceManager serviceManager = start(analytics(""));
        AnalyticsImpl analytics = (AnalyticsImpl) serviceManager.getAnalytics();

        // Removal follows the fetch, so it is polled.
        assertTrue(eventually(() -> !analytics.agentExists(AnalyticsImpl.PSDK_CLS_NAME_DELTA_DNA)));
        assertTrue(analytics.agentExists(AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS));
    }

    @Test
    public void agentsNeedTheirKeysAndDeltaDnaItsUrls() throws Exception {
        // replace empties the TT key, and the extra field empties deltaDna's engageUrl, so neither
        // agent is created.
        ServiceManager serviceManager = start(analytics(",\"engageUrl\":\"\"").replace(TT_KEY, ""));
        AnalyticsImpl analytics = (AnalyticsImpl) serviceManager.getAnalytics();

        assertFalse(analytics.agentExists(AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS));
        assertFalse(analytics.agentExists(AnalyticsImpl.PSDK_CLS_NAME_DELTA_DNA));
    }

    @Test
    public void ttRecordsWaitUntilKinesisTakesThem() throws Exception {
        // Port 1 refuses the connection, so records cannot be delivered yet.
        System.setProperty("com.amazonaws.kinesis.endpoint", "http://127.0.0.1:1");
        ServiceManager serviceManager = start(analytics(""));
        AnalyticsImpl analytics = (AnalyticsImpl) serviceManager.getAnalytics();
        serviceManager.getAnalytics().logEvent(2, "saved", null, false);
        // A check that never holds works as a 500 ms wait.
        SdkTestSupport.runUntil(() -> false, 500);
        // This send fails, and the record must stay stored.
        analytics.getAgent(AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS).syncSendRecords();

        // paused: kept, and sent after the resume
        serviceManager.getAppLifeCycleMgr().onPaused();
        serviceManager.getAnalytics().logEvent(2, "whilePaused", null, false);
        // Kinesis is reachable again before the resume.
        System.setProperty("com.amazonaws.kinesis.endpoint", "http://" + SdkTestSupport.domain(mServer) + "/kinesis");
        serviceManager.getAppLifeCycleMgr().onResume();
        assertTrue(eventually(() -> {
            // Each poll forces a send, and the record held since the failed send must arrive with
            // the new one.
            analytics.getAgent(AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS).syncSendRecords();
            return kinesisEvents().contains("whilePaused");
        }));
        assertTrue(kinesisEvents().contains("saved"));
    }

    @Test
    public void engagementAnswersTheGamesDelegate() throws Exception {
        ServiceManager serviceManager = start(analytics(""));
        // Polled because requestEngagement returns false until the agent can engage.
        assertTrue(eventually(() -> serviceManager.getAnalytics().requestEngagement("shop", new JSONObject().put("level", 2))));

        assertTrue(eventually(() -> !mEngagements.isEmpty()));
        assertTrue(mEngagements.get(0).startsWith("shop {"));
        // The coins value comes from the /engage answer set up in setUp.
        assertTrue(mEngagements.get(0).contains("coins"));
    }

    @Test
    public void deltaDnaLotteryAndLockHold() throws Exception {
        // With activateUsers 0 the deltaDna agent sends nothing, as the assertion below shows.
        ServiceManager serviceManager = start(analytics(",\"activateUsers\":0"));
        serviceManager.getAnalytics().logEvent(4, "lost", null, false);
        // the fetched configuration has been applied once the session starts
        assertTrue(eventually(() -> kinesisEvents().contains("sessionStart")));
        // Longer than the one-second flush rate, so a sent event would have arrived.
        Thread.sleep(1500);
        assertFalse(ddnaEvents().contains("lost"));
        // Resets before the second start in the same test.
        SdkTestSupport.reset();

        // The second start fetches a deltaDna section with another key; the lock saved in shared
        // preferences must still keep events away.
        mAnswers.put("/remote-config/v4/", "{\"analytics\":{\"deltaDna\":{\"key\":\"other-key\",\"collectUrl\":\"http://" + SdkTestSupport.domain(mServer)
                + "/collect\",\"engageUrl\":\"http://" + SdkTestSupport.domain(mServer) + "/engage\"}}}");
        // the same server now answers the changed configuration
        // an earlier test's fetch saves its configuration 5 s late, into the running test's cache
        new File(mActivity.getExternalCacheDir(), "ttpsdk/configuration.json").delete();
        serviceManager = start(analytics(""));
        AnalyticsImpl analytics = (AnalyticsImpl) serviceManager.getAnalytics();
        // The lock becomes visible as the ddnaLock preference.
        assertTrue(eventually(() -> mActivity.getSharedPreferences(mActivity.getPackageName(), 0).getBoolean("ddnaLock", false)));
        analytics.logEvent(4, "locked", null, false);
        Thread.sleep(1500);
        assertFalse(ddnaEvents().contains("locked"));
    }

    @Test
    public void installReferrerIsLoggedOnceAndDeleted() throws Exception {
        // The install-referrer broadcast is sent before the SDK starts, so the receiver saves it
        // to ir.json.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        referrer.setPackage(mActivity.getPackageName());
        referrer.putExtra("referrer", "utm_source=google-play&af_sub1=campaign1");
        mActivity.sendBroadcast(referrer);
        // Idling the main looper delivers the broadcast.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        File ir = new File(mActivity.getExternalCacheDir(), "ttpsdk/ir.json");
        assertTrue(ir.exists());

        start(analytics(""));

        // Start reads the saved referrer and deletes the file.
        assertFalse(ir.exists());
        assertTrue(eventually(() -> kinesisEvents().contains("ApplicationInstalled")));
        // Logged once only, even though it was saved before the start.
        assertEquals(1, Collections.frequency(kinesisEvents(), "ApplicationInstalled"));
    }

    @Test
    public void purchasesReachTheAgents() throws Exception {
        ServiceManager serviceManager = start(analytics(""));
        // Three purchase paths: a plain report, a valid-purchase report, and receipt validation
        // with a delegate that ignores the answer.
        serviceManager.getAnalytics().reportPurchase("0.99", "USD", "coins");
        serviceManager.getAnalyticsExt().reportValidPurchase("0.99", "USD", "coins");
        serviceManager.getPurchaseValidationService().validateReceiptAndReport((p, c, id, valid) -> { }, "token", "0.99", "USD", "coins");

        assertTrue(eventually(() -> kinesisEvents().contains("reportPurchase") && kinesisEvents().contains("reportValidPurchases")
                && kinesisEvents().contains("receiptStatus")));
        for (JSONObject record : kinesisRecords()) {
            if ("receiptStatus".equals(record.optString("eventName"))) {
                // The receipt check is expected to end with the status "no response".
                assertEquals("no response", record.getJSONObject("params").getString("Status"));
            }
            if ("reportPurchase".equals(record.optString("eventName"))) {
                assertEquals("coins", record.getJSONObject("params").getString("Product ID"));
            }
        }
    }
}
