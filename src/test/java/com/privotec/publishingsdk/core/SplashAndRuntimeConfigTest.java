/*
 * Robolectric tests start the SDK against a local HTTP server and check four things: the order of
 * the splash and ready messages sent to Unity, the download of the runtime configuration zip, the
 * abort and error paths of that download, and which copy of the level data is read. The server
 * answers the remote configuration path with an empty object. It answers the runtime configuration
 * path with a zip built on each request, using the status and delay held in fields that a test
 * sets before it starts the SDK. Shared SDK state is reset before and after each test so that one
 * start cannot leak into the next.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;
import com.privotec.publishingsdk.unity.UnitySplashDelegate;
import com.privotec.publishingsdk.unity.UnityStartupDelegate;
import com.privotec.publishingsdk.unity.UnityUtils;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAndRuntimeConfigTest {
    private Activity mActivity;
    private HttpServer mServer;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it; a value
     * other than 200 sends no body at all.
     */
    private volatile int mRuntimeConfigStatus = 200;
    /**
     * Milliseconds the zip handler sleeps before answering, used to push a download past the ready
     * timeout.
     */
    private volatile long mRuntimeConfigDelay = 0;
    /**
     * Counts every hit on the zip path, so a test can show that a second resume does not start a
     * second download.
     */
    private final java.util.concurrent.atomic.AtomicInteger mRuntimeConfigRequests = new java.util.concurrent.atomic.AtomicInteger();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = mActivity;
        // Port 0 lets the system pick a free port, which SdkTestSupport.domain later reads back
        // from the server; backlog 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/remote-config/v4/", exchange -> answer(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8)));
        mServer.createContext("/runtime-config/google/" + mActivity.getPackageName() + "/runtimeConfig.zip", exchange -> {
            mRuntimeConfigRequests.incrementAndGet();
            try {
                // The sleep runs on the server's thread, so a long delay holds only this exchange
                // and not the test.
                Thread.sleep(mRuntimeConfigDelay);
            } catch (InterruptedException e) {
                // An interrupted sleep returns without sending headers, so the client gets no
                // answer for that request.
                return;
            }
            // The zip holds a version file with a trailing newline and one English level file; the
            // tests read the version back as "7".
            answer(exchange, mRuntimeConfigStatus, zip("version.txt", "7\n", "levels/en/level1.json", "{\"name\":\"Downloaded\"}"));
        });
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        SdkTestSupport.reset();
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        // A length of 0 selects a chunked body of any size, and -1 declares that no body follows,
        // which is why only a 200 writes bytes.
        exchange.sendResponseHeaders(status, status == 200 ? 0 : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status == 200) {
                out.write(body);
            }
        }
    }

    /**
     * Takes alternating entry name and content, e.g. ("a.txt", "x") gives one entry; an odd count
     * throws on the missing content at i + 1.
     */
    private static byte[] zip(String... namesAndContents) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Read only after the try block has closed the zip stream, because closing writes the
        // zip's central directory without which the archive cannot be opened.
        return bytes.toByteArray();
    }

    /** Starts as a Unity game does, without saying yet that the game is ready. */
    private ServiceManager start(String global, String sections) throws Exception {
        ServiceManager serviceManager = startWithoutResume(global, sections);
        serviceManager.getAppLifeCycleMgr().onResume();
        return serviceManager;
    }

    private ServiceManager startWithoutResume(String global, String sections) throws Exception {
        // The splash delegate is static on ServiceManager, so it must be set before the start that
        // reads it.
        ServiceManager.setSplashDelegate(new UnitySplashDelegate());
        ServiceManager serviceManager = SdkTestSupport.start(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mServer), global, sections), new UnityStartupDelegate());
        // Registers the listener name under which Unity messages such as OnSplashAdded are sent
        // and recorded.
        UnityUtils.registerPsdkEventSystemGameObjectListener("Listener");
        return serviceManager;
    }

    /** The domain a bare host; the game level data's has its scheme. */
    private String runtimeConfig(String timeout) {
        // Returns a fragment with a leading comma so it can be appended to the sections; a timeout
        // of ",\"timeout\":5" lands inside the object as ...,"timeout":5}.
        return ",\"runtimeConfig\":{\"included\":true,\"domain\":\"" + SdkTestSupport.domain(mServer) + "\"" + timeout + "}";
    }

    @Test
    public void theSplashHoldsPsdkReadyUntilTheGameIsReady() throws Exception {
        ServiceManager serviceManager = start(",\"gameEngine\":\"unity\"", ",\"splash\":{\"included\":true,\"duration\":1}");
        assertTrue(SdkTestSupport.unityGot("OnSplashAdded", 5000));

        // One and a half seconds is past the one-unit splash duration, so the splash staying up
        // shows that it waits for appIsReady rather than for the duration.
        assertFalse(SdkTestSupport.unityGot("OnSplashRemoved", 1500));
        assertFalse(SdkTestSupport.unityMessages().contains("OnPSDKReady"));
        serviceManager.getAppLifeCycleMgr().appIsReady();

        assertTrue(SdkTestSupport.unityGot("OnPSDKReady", 5000));
        List<String> messages = SdkTestSupport.unityMessages();
        assertTrue(messages.indexOf("OnSplashAdded") < messages.indexOf("OnSplashRemoved"));
        assertTrue(messages.indexOf("OnSplashRemoved") < messages.indexOf("OnPSDKReady"));
        // Reset so that the second start below begins without the first manager or its recorded
        // messages.
        SdkTestSupport.reset();

        // a game that names no engine still starts
        assertNotNull(start("", ",\"splash\":{\"included\":true,\"duration\":1}"));
    }

    @Test
    public void theRuntimeConfigurationDownloadsOnceBeforeTheConfigurationIsReady() throws Exception {
        // Started without a resume, and the download is awaited to Done first, so the resume
        // afterwards must reuse the result instead of fetching again.
        ServiceManager serviceManager = startWithoutResume("", runtimeConfig(",\"timeout\":5"));
        RuntimeConfig runtimeConfig = serviceManager.getRuntimeConfig();
        assertTrue(SdkTestSupport.runUntil(() -> runtimeConfig.getStatus() == RuntimeConfigStatus.Done, 5000));
        serviceManager.getAppLifeCycleMgr().onResume();

        assertTrue(SdkTestSupport.unityGot("OnConfigurationReady", 5000));
        assertEquals(1, mRuntimeConfigRequests.get());
        assertEquals("7", runtimeConfig.getGldVersion());
        // A file that is in the zip maps to a path under the external cache directory.
        assertTrue(runtimeConfig.relativeToAbsolute("levels/en/level1.json").startsWith(mActivity.getExternalCacheDir().getPath()));
        // A file that is not in the zip is returned unchanged as the same relative path.
        assertEquals("levels/en/level2.json", runtimeConfig.relativeToAbsolute("levels/en/level2.json"));
        assertNull(runtimeConfig.getPSDKLastError());
    }

    @Test
    public void aDownloadPastItsTimeoutIsAborted() throws Exception {
        // The three-second server delay outlasts the one-unit psdkReadyTimeout but not the
        // twenty-unit download timeout, so configuration ready within 2.5 s shows that the ready
        // timeout cuts the download short.
        mRuntimeConfigDelay = 3000;
        ServiceManager serviceManager = start(",\"psdkReadyTimeout\":1", runtimeConfig(",\"timeout\":20"));

        assertTrue(SdkTestSupport.unityGot("OnConfigurationReady", 2500));
        assertEquals(RuntimeConfigStatus.Aborted, serviceManager.getRuntimeConfig().getStatus());
        assertEquals(PublishingSDKErrors.PSDK_CORE_BASE_ERROR, serviceManager.getRuntimeConfig().getPSDKLastError());
    }

    @Test
    public void aFailedDownloadEndsInError() throws Exception {
        // A 404 with no body drives the download to Error and leaves no version.
        mRuntimeConfigStatus = 404;
        ServiceManager serviceManager = start("", runtimeConfig(""));

        assertTrue(SdkTestSupport.unityGot("OnConfigurationReady", 5000));
        assertEquals(RuntimeConfigStatus.Error, serviceManager.getRuntimeConfig().getStatus());
        assertNull(serviceManager.getRuntimeConfig().getGldVersion());
    }

    @Test
    public void levelDataFollowsTheLanguageAndTheDownloadedCopy() throws Exception {
        // The runtime download fails here, so level data must come from the bundled copy under the
        // localBaseDir "levels".
        mRuntimeConfigStatus = 404;
        String gameLevelData = ",\"gameLevelData\":{\"included\":true,\"domain\":\"http://" + SdkTestSupport.domain(mServer) + "\",\"localBaseDir\":\"levels\"}";
        ServiceManager serviceManager = start("", gameLevelData);
        assertTrue(SdkTestSupport.unityGot("OnConfigurationReady", 5000));

        assertEquals("The first steps", serviceManager.getGameLevelData().getData("level1.json").get("name"));
        assertTrue(serviceManager.getGameLevelData().getDataFileContent("tips.json").contains("Match three"));
        // Switching the language changes which file the same name resolves to, e.g. level1.json
        // reads the French title afterwards.
        serviceManager.setLanguage("fr");
        assertEquals("Les premiers pas", serviceManager.getGameLevelData().getData("level1.json").get("name"));
        assertNull(serviceManager.getGameLevelData().getData("missing.json"));
        SdkTestSupport.reset();

        // The second start gets a zip, and its level1.json replaces the bundled one.
        mRuntimeConfigStatus = 200;
        serviceManager = start("", gameLevelData);
        assertTrue(SdkTestSupport.unityGot("OnConfigurationReady", 5000));
        assertEquals("Downloaded", serviceManager.getGameLevelData().getData("level1.json").get("name"));
        assertEquals(Arrays.asList("7"), Arrays.asList(serviceManager.getRuntimeConfig().getGldVersion()));
    }
}
