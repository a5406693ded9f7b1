/*
 * Drives the example activity end to end under Robolectric against an in-process HttpServer. Each
 * context made by answer records the request path and body into mReceived and replies with a fixed
 * body. runUntil advances the paused main looper in 20 ms steps with 20 ms real sleeps between
 * them. It runs either for a fixed time or until every named method shows up in the UnityPlayer
 * log. The test then walks the SDK through locations, rewarded video, games sign-in, content
 * download and engagement, printing results. Finally it decodes the captured DeltaDNA and Kinesis
 * bodies to list event names.
 */
package com.privotec.publishingsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishingsdk.core.ServiceManager;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game under Robolectric: `mvn -q test -Dtest=ExampleGameRun`. It plays the
 * servers that psdk.json points at (remote configuration, DeltaDNA, Kinesis) on 127.0.0.1:8089,
 * starts the game, runs the main looper (its clock keeping pace) until the SDK is ready and prints
 * what reached Unity and the servers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {
    private ActivityController<ExampleGameActivity> mGame;
    /**
     * Synchronized because the server's dispatch thread adds to it while the test thread copies it
     * at the end.
     */
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void run() throws Exception {
        // Backlog 0 means the system default; the address has to match the one psdk.json points
        // at.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        // The fetched config turns buyMePopupEnabled on, printed later next to the rate-me value
        // read from psdk.json.
        answer(server, "/remote-config/v4/", "{\"externalConfiguration\":{\"buyMePopupEnabled\":true},\"global\":{\"logLevel\":2}}");
        answer(server, "/collect", "{}");
        answer(server, "/engage", "{\"parameters\":{\"offer\":\"coins\"}}");
        answer(server, "/kinesis", "{\"FailedRecordCount\":0}");
        // Contexts match by path prefix, so any download under /content/ gets this same text.
        answer(server, "/content/", "bonus levels");
        // Builds a fresh one-entry zip whose version.txt holds "42" on each request; this context
        // does not record into mReceived.
        server.createContext("/runtime-config/", exchange -> {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("version.txt"));
                out.write("42".getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            // A length of 0 sends the reply chunked, as answer does.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip.toByteArray());
            }
        });
        server.start();
        // Points the Kinesis client at the local server; it is set before the activity starts so
        // the SDK sees it at start-up.
        System.setProperty("com.amazonaws.kinesis.endpoint", "http://127.0.0.1:8089/kinesis");
        try {
            // setup runs create, start, resume and visible; onCreate then starts the SDK on its
            // own thread.
            mGame = Robolectric.buildActivity(ExampleGameActivity.class).setup();
            // Waits until start-up, the configuration, the purchase check and the first banner
            // have all reached Unity, or 20 s pass.
            runUntil("OnPSDKReady", "OnConfigurationLoaded", "OnValidateResponse", "onBannerShown");

            ServiceManager serviceManager = ServiceManager.instance();
            // android.R.id.content is the frame that holds the game's FrameLayout and any views
            // the SDK adds beside it.
            ViewGroup content = ServiceManager.instance().getAppLifeCycleMgr() != null ? (ViewGroup) UnityPlayer.currentActivity.findViewById(android.R.id.content) : null;
            for (int i = 0; i < content.getChildCount(); i++) {
                System.out.println("in the game's layout: " + content.getChildAt(i).getClass().getName());
            }
            System.out.println("attribution (AppsFlyer): " + serviceManager.getAppsFlyer() + ", crash monitoring: " + serviceManager.getCrashMonitoringToolService());
            System.out.println("level data version (runtime config): " + serviceManager.getRuntimeConfig().getGldVersion());
            System.out.println("level 1 (level data): " + serviceManager.getGameLevelData().getData("level1.json").get("name"));
            System.out.println("buy-me popup enabled (fetched): " + serviceManager.getExtConfiguration().isBuyMePopupEnabled());
            System.out.println("rate-me popup enabled (psdk.json): " + serviceManager.getExtConfiguration().isRateMePopupEnabled());
            // runUntil only waits and fails nothing when its 20 s run out, so the prints after it
            // show whatever state was reached.
            runUntil("OnLocationLoaded");
            runUntil("OnRewardedAdIsReady");
            System.out.println("rewarded video shown: " + serviceManager.getRewardedAdsService().showAd());
            runUntil("OnRewardedAdDidClose");
            serviceManager.getLocationMgr().reportLocation("mainMenu");
            System.out.println("mainMenu ready, attributes: " + serviceManager.getLocationMgr().isLocationReady("mainMenu"));
            System.out.println("mainMenu shown, attributes: " + serviceManager.getLocationMgr().show("mainMenu"));
            runUntil("OnClosed");
            System.out.println("moreApps (app shelf) shown, attributes: " + serviceManager.getLocationMgr().show("moreApps"));
            // Runs the looper for 5 s of real time so the app shelf page can load before the decor
            // view is scanned.
            runUntil(5000);
            // The root is the decor view; WebViews added there sit over the game rather than
            // inside the content frame.
            ViewGroup decor = (ViewGroup) content.getRootView();
            for (int i = 0; i < decor.getChildCount(); i++) {
                if (decor.getChildAt(i) instanceof WebView) {
                    // Prints the URL the shadow recorded as last loaded, not anything rendered.
                    System.out.println("over the game: " + shadowOf((WebView) decor.getChildAt(i)).getLastLoadedUrl());
                }
            }
            System.out.println("a location's view is visible: " + serviceManager.getLocationMgr().isViewVisible());
            // the player signs in to the games service: the game's activity gets the dialog's result
            serviceManager.getSocialGameService().fullConnect();
            runUntil("OnConnectDialogWillShow");
            ActivityController<ExampleGameActivity> game = mGame;
            // Robolectric records intents started for a result instead of launching them;
            // receiveResult then delivers RESULT_OK to the activity's onActivityResult.
            ShadowActivity.IntentForResult signIn = shadowOf(game.get()).getNextStartedActivityForResult();
            shadowOf(game.get()).receiveResult(signIn.intent, Activity.RESULT_OK, null);
            runUntil("OnSocialServiceConnected");
            System.out.println("connected player: " + serviceManager.getSocialGameService().getUserName());
            System.out.println("score submitted: " + serviceManager.getSocialGameService().submitScore("highScores", 1200));
            serviceManager.getDynamicAppExpansion().loadContent(java.util.Arrays.asList("bonusLevels"));
            runUntil("OnContentDidLoad");
            System.out.println("expansion loaded: " + serviceManager.getDynamicAppExpansion().getFileFullPath("bonusLevels"));
            serviceManager.getAnalytics().requestEngagement("shop", null);
            runUntil("OnRequestEngagementComplete");
            runUntil(5000);
        } finally {
            // Delay 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
        System.out.println("Reached Unity:");
        // Reads messages back from the UnityPlayer log tag, the same source unityGotAll searches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("  " + item.msg);
        }
        System.out.println("Events recorded by DeltaDNA (collect) and TT analytics (Kinesis):");
        for (String request : new ArrayList<>(mReceived)) {
            // Each record is "path body": the path is everything before the first space, e.g.
            // "/collect" from "/collect {...}".
            String path = request.substring(0, request.indexOf(' '));
            if (!path.startsWith("/collect") && !path.startsWith("/kinesis")) {
                continue;
            }
            JSONObject body = new JSONObject(request.substring(request.indexOf(' ') + 1));
            // DeltaDNA bodies list events under eventList, Kinesis bodies under Records; a
            // record's base64 Data field is decoded below into the event JSON.
            JSONArray events = body.optJSONArray(path.startsWith("/collect") ? "eventList" : "Records");
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.has("Data")) {
                    event = new JSONObject(new String(java.util.Base64.getDecoder().decode(event.getString("Data")), StandardCharsets.UTF_8));
                }
                // Prints eventName when present, else type, else an empty string.
                System.out.println("  " + path + " " + event.optString("eventName", event.optString("type")));
            }
        }
    }

    private void answer(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            // The request is recorded before the reply is written, with its full body.
            mReceived.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // chunked: with a length, HttpConnector checks the free space, which Robolectric reports as none
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * Each step moves the looper clock 20 ms and sleeps 20 ms so worker threads progress. The
     * looper clock thus roughly keeps pace with real time, so 5000 ms gives at most about 250
     * steps.
     */
    private static void runUntil(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Stops once every method is found or after 20 s, returning quietly either way.
     */
    private static void runUntil(String... methods) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !unityGotAll(methods)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Rescans the whole log on each call and the log is never cleared. A method therefore counts
     * once any message contains ".Name(", even one from an earlier wait.
     */
    private static boolean unityGotAll(String... methods) {
        for (String method : methods) {
            boolean found = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
                found |= item.msg.contains("." + method + "(");
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
