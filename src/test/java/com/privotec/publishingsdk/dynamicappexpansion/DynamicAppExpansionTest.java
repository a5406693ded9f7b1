/*
 * Robolectric tests start the SDK with four expansions, two served as content, one held open on a
 * latch and one on a path the server does not answer. They then check what the game's delegate
 * hears and what status, progress and file path DynamicAppExpansion reports. Every request path is
 * recorded, so a test can prove that a cancelled item was never fetched. The delegate is
 * registered on ServiceManager before startup, and each test waits for OnPSDKReady before loading.
 */
package com.privotec.publishingsdk.dynamicappexpansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicAppExpansionTest {
    private Activity mActivity;
    private HttpServer mServer;
    /**
     * Synchronized because the server thread appends request paths while the test thread reads
     * them.
     */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the /held/ answer open until the test releases it, so later items queue behind it.
     */
    private final CountDownLatch mHeld = new CountDownLatch(1);
    private final GameExpansionDelegate mGame = new GameExpansionDelegate();

    /** The game's own delegate, declaring every method as DelegateSyncMgr needs. */
    static class GameExpansionDelegate implements DynamicAppExpansionDelegate {
        /**
         * Synchronized because delegate calls may arrive off the test thread while the test polls
         * the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void contentDidLoad(List<String> contentIDs) {
            events.add("loaded " + contentIDs);
        }

        public void contentFailedToLoad(List<String> contentIDs, LoadingStatus error) {
            events.add("failed " + contentIDs + " " + error);
        }

        public void contentLoadProgressUpdate(List<String> contentIDs, int progress) {
            events.add("progress " + contentIDs + " " + progress);
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> answers = new HashMap<>();
        answers.put("/remote-config/v4/", "{}");
        answers.put("/content/", "content bytes");
        mServer = SdkTestSupport.serve(answers, mRequests);
        mServer.createContext("/held/", exchange -> {
            try {
                // Waits at most five seconds, so a test that never counts down still ends with a
                // 404.
                mHeld.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(404, -1);
        });
        // Set before start so the started SDK reports to this delegate.
        ServiceManager.setDynamicAppExpansionDelegate(mGame);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        SdkTestSupport.reset();
    }

    private DynamicAppExpansion start() throws Exception {
        String base = "http://" + SdkTestSupport.domain(mServer);
        // The "gone" URL sits under /missing/, which no context handles, so the server's default
        // answer is 404.
        String sections = ",\"dynamicAppExpansion\":{\"included\":true,\"expansions\":{\"world2\":\"" + base + "/content/world2.pack\","
                + "\"music\":\"" + base + "/content/music.ogg?v=3\",\"held\":\"" + base + "/held/held.pack\",\"gone\":\"" + base + "/missing/gone.pack\"}}";
        ServiceManager serviceManager = SdkTestSupport.startAsGame(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mServer), "", sections));
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("OnPSDKReady"), 10000));
        return serviceManager.getDynamicAppExpansion();
    }

    private boolean gameGot(String event) throws InterruptedException {
        return SdkTestSupport.runUntil(() -> mGame.events.contains(event), 5000);
    }

    @Test
    public void namedContentDownloadsIntoTheCache() throws Exception {
        DynamicAppExpansion expansion = start();
        List<String> ids = Arrays.asList("world2", "music");

        expansion.loadContent(ids);

        assertTrue(gameGot("loaded [world2, music]"));
        // Progress comes per finished item as a share of the list, e.g. two items give 50 and then
        // 100.
        assertEquals(Arrays.asList("progress [world2, music] 50", "progress [world2, music] 100"), mGame.events.subList(0, 2));
        assertEquals(LoadingStatus.Loaded, expansion.getContentStatus("music"));
        assertEquals(100, expansion.getLoadingProgress("music"));
        File music = new File(expansion.getFileFullPath("music"));
        // The file is named from the URL path without its query, so music.ogg?v=3 is saved as
        // music.ogg.
        assertEquals("music.ogg", music.getName());
        assertEquals("content bytes", new String(Files.readAllBytes(music.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void contentThatCannotBeHadFails() throws Exception {
        DynamicAppExpansion expansion = start();

        expansion.loadContent(Arrays.asList("gone"));
        // An identifier that is not among the expansions also ends in a failure event instead of
        // being ignored.
        expansion.loadContent(Arrays.asList("unknown"));

        assertTrue(gameGot("failed [gone] Failed"));
        assertTrue(gameGot("failed [unknown] Failed"));
        assertEquals(LoadingStatus.Failed, expansion.getContentStatus("gone"));
        assertNull(expansion.getFileFullPath("gone"));
        // An identifier never requested reads as NotLoaded with progress 0.
        assertEquals(LoadingStatus.NotLoaded, expansion.getContentStatus("never"));
        assertEquals(0, expansion.getLoadingProgress("never"));
    }

    @Test
    public void aContentCancelledBeforeItsTurnIsNotDownloaded() throws Exception {
        DynamicAppExpansion expansion = start();

        expansion.loadContent(Arrays.asList("held", "world2"));
        // Cancelled while held is still waiting on the latch, so world2 has not started yet.
        expansion.cancelLoading("world2");
        mHeld.countDown();

        // The whole request reports Cancelled, not Failed, even though held itself ended in a 404.
        assertTrue(gameGot("failed [held, world2] Cancelled"));
        assertFalse(mRequests.toString().contains("world2"));
        assertEquals(LoadingStatus.Cancelled, expansion.getContentStatus("world2"));
    }

    @Test
    public void theGameGetsTheExpansionsAsAMap() throws Exception {
        start();

        Map<String, String> expansions = ServiceManager.instance().getDynamicAppExpansionContentMap();
        // All four configured expansions appear in the map, including the two that cannot be
        // downloaded.
        assertEquals(4, expansions.size());
        assertTrue(String.valueOf(expansions.get("world2")).endsWith("/content/world2.pack"));
    }
}
