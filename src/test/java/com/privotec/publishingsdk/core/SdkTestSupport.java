package com.privotec.publishingsdk.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishingsdk.unity.UnityUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * Starts the SDK the way a Unity game does and resets its static state between tests.
 */
public class SdkTestSupport {
    /** A TT analytics key: one skipped character, then region, stream, credentials and expiry. */
    public static final String TT_KEY = "x" + java.util.Base64.getEncoder().encodeToString(
            "us-west-2;psdk-stream;AKID;SECRET;TOKEN;2099-01-01T00:00:00.000Z".getBytes(StandardCharsets.UTF_8));

    /**
     * Starts the SDK as a Unity game does: Unity hears everything under "Listener", and the game
     * resumes and says it is ready.
     */
    public static ServiceManager startAsGame(Activity activity, String json) throws InterruptedException {
        ServiceManager.setUnitySyncDelegate((method, message) -> com.unity3d.player.UnityPlayer.UnitySendMessage("Listener", method, message));
        com.unity3d.player.UnityPlayer.currentActivity = activity;
        ServiceManager serviceManager = start(activity, json, new com.privotec.publishingsdk.unity.UnityStartupDelegate());
        UnityUtils.registerPsdkEventSystemGameObjectListener("Listener");
        serviceManager.getAppLifeCycleMgr().onResume();
        serviceManager.getAppLifeCycleMgr().appIsReady();
        return serviceManager;
    }

    /** Calls unityStart off the UI thread while this (the UI) thread runs the main looper. */
    public static ServiceManager start(final Activity activity, final String json, final StartupDelegate delegate) throws InterruptedException {
        final AtomicReference<ServiceManager> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        new Thread(() -> {
            result.set(ServiceManager.unityStart(json, activity, null, delegate));
            done.countDown();
        }).start();
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds or the time is up;
     * answers the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper until the method reached Unity, or the time is up. */
    public static boolean unityGot(String method, long millis) throws InterruptedException {
        return runUntil(() -> unityMessages().contains(method), millis);
    }

    /** Runs the main looper until a message that reached Unity holds the text, or the time is up. */
    public static boolean unityLogged(String text, long millis) throws InterruptedException {
        return runUntil(() -> ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(item -> item.msg.contains(text)), millis);
    }

    /** The web view that a page put over the game (on the decor view), or null. */
    public static WebView shownWebView(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof WebView) {
                return (WebView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** The methods that reached Unity, in order. */
    public static List<String> unityMessages() {
        List<String> methods = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            methods.add(item.msg.substring(item.msg.indexOf('.') + 1, item.msg.indexOf('(')));
        }
        return methods;
    }

    /** Serves body for every request under path on 127.0.0.1 and a free port. */
    public static HttpServer serve(String path, final String body) throws Exception {
        return serve(Collections.singletonMap(path, body), new ArrayList<String>());
    }

    /**
     * Serves each path's answer on 127.0.0.1 and a free port, and keeps "path body" of every
     * request in received.
     */
    public static HttpServer serve(final Map<String, String> answers, final List<String> received) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (final Map.Entry<String, String> answer : answers.entrySet()) {
            server.createContext(answer.getKey(), exchange -> {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(exchange.getRequestURI().getPath() + " " + request);
                byte[] bytes = answer.getValue().getBytes(StandardCharsets.UTF_8);
                // chunked: with a length, HttpConnector checks the free space, which Robolectric's
                // StatFs reports as none
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
        }
        server.start();
        return server;
    }

    /**
     * A psdk.json with the given global keys and sections, fetching from domain. A test advertising
     * id spares the start its wait for the device's advertising-id service, which is absent here.
     */
    public static String psdk(String domain, String global, String sections) {
        String adId = global.contains("idfaForTesting") ? "" : ",\"idfaForTesting\":\"test-ad-id\"";
        return "{\"global\":{\"store\":\"google\",\"orientation\":\"portrait\",\"language\":\"en\",\"audienceMode\":\"non-children\"" + adId + global + "},"
                + "\"configurationFetcher\":{\"serverDomain\":\"" + domain + "\",\"workWithHttps\":false}" + sections + "}";
    }

    /**
     * Serves body under path on 127.0.0.1 and a free port but fails the first request, so that the
     * start's fetch fails and the next resume fetches again; fetches counts the requests.
     */
    public static HttpServer serveAfterAFailure(String path, final String body, final AtomicInteger fetches) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(fetches.getAndIncrement() == 0 ? 500 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    public static String domain(HttpServer server) {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public static void reset() throws Exception {
        if (ServiceManager.instance() != null && ServiceManager.instance().getAppLifeCycleMgr() != null) {
            ServiceManager.instance().getAppLifeCycleMgr().appIsReady();
            // the game goes to the background: its analytics timers stop before the next game starts
            ServiceManager.instance().getAppLifeCycleMgr().onPaused();
        }
        ServiceManager.mServiceManager = null;
        ServiceManager.setConfigurationDelegate(null);
        ServiceManager.setSplashDelegate(null);
        ServiceManager.setAnalyticsDelegate(null);
        ServiceManager.setUnitySyncDelegate(null);
        ServiceManager.setDynamicAppExpansionDelegate(null);
        ServiceManager.setBannersDelegateAndLayout(null, null);
        ServiceManager.setWebViewDelegate(null);
        ServiceManager.setRewardedAdsDelegate(null);
        ServiceManager.setSocialGameDelegate(null);
        ServiceManager.setLocationMgrDelegate(null);
        for (String name : new String[] {"_mainActivity", "_unityGameObjectListenerName", "_waitingMsgs"}) {
            Field field = UnityUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field ddna = Class.forName("com.deltadna.android.sdk.DDNA").getDeclaredField("sInstance");
        ddna.setAccessible(true);
        ddna.set(null, null);
        Class<?> rewardedAds = Class.forName("com.privotec.publishingsdk.rewardedads.AdsProviderDelegate");
        for (String name : new String[] {"mProvidersStatus", "mStatus"}) {
            Field field = rewardedAds.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("mStatus") ? Integer.valueOf(-1) : null);
        }
        ShadowLog.clear();
    }
}
