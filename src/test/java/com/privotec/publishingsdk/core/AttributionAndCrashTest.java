/*
 * Checks the SDK's attribution, purchase tracking, referral and crash-report paths under
 * Robolectric. Each test starts the SDK as a Unity game against a local HTTP server. The server
 * answers the configuration fetch and the /collect path with an empty JSON object and records
 * every request as "path body" in mReceived. Results are read from those requests, from log lines
 * under fixed tags, from shared preferences and from the crash-report folder. reset runs before
 * and after each test, and between two starts within one test, which also clears the logs.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AttributionAndCrashTest {
    private Activity mActivity;
    private HttpServer mServer;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> answers = new HashMap<>();
        answers.put("/remote-config/v4/", "{}");
        answers.put("/collect", "{}");
        mServer = SdkTestSupport.serve(answers, mReceived);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        SdkTestSupport.reset();
    }

    private ServiceManager start(String sections) throws Exception {
        ServiceManager serviceManager = SdkTestSupport.startAsGame(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mServer), "", sections));
        // Fails the test at once if the start produced no ServiceManager.
        assertNotNull(serviceManager);
        return serviceManager;
    }

    /**
     * Matches by prefix, so callers pass only the start of a log message.
     */
    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    private static String appsFlyer(boolean purchaseTracking) {
        return ",\"appsFlyer\":{\"included\":true,\"appsFlyerKey\":\"dev-key\",\"enablePurchaseTracking\":" + purchaseTracking + "}";
    }

    @Test
    public void theAttributionReachesDeltaDna() throws Exception {
        // Only collectUrl points at the local server; engageUrl goes to port 1, and flushRate is
        // 1.
        String analytics = ",\"analytics\":{\"included\":true,\"deltaDna\":{\"key\":\"env\",\"collectUrl\":\"http://"
                + SdkTestSupport.domain(mServer) + "/collect\",\"engageUrl\":\"http://127.0.0.1:1/engage\",\"flushRate\":1}}";
        // The first session wins DeltaDNA's lottery once the configuration is fetched; from the next
        // start on, DeltaDNA runs from the start, when the attribution comes back.
        start(analytics + appsFlyer(true));
        // Waits for activateUsers in the psdkDeltaDna preferences; reset drops the first
        // ServiceManager, but these preferences stay with the activity for the second start.
        assertTrue(SdkTestSupport.runUntil(() -> mActivity.getSharedPreferences("psdkDeltaDna", 0).contains("activateUsers"), 10000));
        SdkTestSupport.reset();

        start(analytics + appsFlyer(true));

        // String.valueOf joins all recorded "path body" entries into one string, so this checks
        // that some request sent the appsFlyerAttribution event, and the next line checks that its
        // status was ORGANIC.
        assertTrue(SdkTestSupport.runUntil(() -> String.valueOf(mReceived).contains("\"eventName\":\"appsFlyerAttribution\""), 10000));
        assertTrue(String.valueOf(mReceived).contains("\"afAttrStatus\":\"ORGANIC\""));
    }

    @Test
    public void purchasesReachAppsFlyerOnlyWithPurchaseTracking() throws Exception {
        start(",\"analytics\":{\"included\":true}" + appsFlyer(false));
        ServiceManager.instance().getAnalytics().reportPurchase("0.99", "USD", "coins");
        // With purchase tracking off, AppsFlyer is expected to have started but to log no
        // trackEvent for the purchase.
        assertTrue(logged("AppsFlyer", "startTracking"));
        assertFalse(logged("AppsFlyer", "trackEvent"));
        // reset also clears ShadowLog, so the next assertion sees only lines from the second
        // start.
        SdkTestSupport.reset();

        start(",\"analytics\":{\"included\":true}" + appsFlyer(true));
        // The second start enables tracking and reports through getAnalyticsExt and
        // reportValidPurchase.
        ServiceManager.instance().getAnalyticsExt().reportValidPurchase("0.99", "USD", "coins");

        assertTrue(logged("AppsFlyer", "trackEvent af_purchase"));
    }

    @Test
    public void aReferralLinkIsReportedAsACampaign() throws Exception {
        // Replaces the setUp activity with one launched by a VIEW intent whose link carries
        // utm_source and utm_campaign.
        mActivity = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?utm_source=friend&utm_campaign=invite"))).setup().get();

        start(",\"referrals\":{\"included\":true,\"trackingId\":\"UA-1234-1\"}");

        assertTrue(logged("GoogleAnalytics", "hit for UA-1234-1 {"));
        // Takes the first GoogleAnalytics line, which the assertion above proves exists, and
        // expects the link's campaign in it.
        String hit = ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg;
        assertTrue(hit.contains("utm_campaign=invite"));
    }

    @Test
    public void aCrashLeavesAReportAndGoesOnToTheEarlierHandler() throws Exception {
        // Restored in finally so later tests in the JVM get the original handler back.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handed = new ArrayList<>();
        // A recording handler plays the earlier handler that the crash monitor should pass the
        // crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handed.add(throwable));
        try {
            start(",\"crashMonitoringTool\":{\"included\":true}");
            RuntimeException crash = new RuntimeException("boom");

            // Calls whichever handler is the default after start; it is expected to write a report
            // and then hand the crash to the recording handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertEquals(Collections.singletonList(crash), handed);
            File[] reports = new File(mActivity.getExternalCacheDir(), "ttpsdk/crashReports").listFiles();
            // Exactly one report is expected under ttpsdk/crashReports in the external cache dir;
            // it begins with an app line naming the package and holds the exception's toString.
            assertEquals(1, reports.length);
            String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(report.startsWith("app: " + mActivity.getPackageName() + "\n"));
            assertTrue(report.contains("java.lang.RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
