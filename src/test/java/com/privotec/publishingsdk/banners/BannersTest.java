/*
 * Drives the banners service through a Robolectric activity: each test writes a banners section
 * into the local configuration, starts the SDK as a Unity game against a local HTTP server that
 * answers the configuration fetch with mFetched, and then calls show or hide. Results are read
 * from three places: the views under the activity's content frame, the method names logged as
 * reaching Unity, and analytics log lines. setUp and tearDown reset the SDK's static state around
 * every test.
 */
package com.privotec.publishingsdk.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.unity.UnityBannersDelegate;
import com.startapp.android.publish.banner.Banner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannersTest {
    private Activity mActivity;
    private HttpServer mServer;
    /**
     * Body served for the configuration fetch; a test that wants fetched settings must assign it
     * before calling start, because start hands the current value to the server.
     */
    private String mFetched = "{}";

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come after reset, which sets the banners delegate and layout to null; the layout
        // stays null here.
        ServiceManager.setBannersDelegateAndLayout(null, new UnityBannersDelegate());
    }

    @After
    public void tearDown() throws Exception {
        // Only start creates the server, so a test that failed before reaching start leaves it
        // null.
        if (mServer != null) {
            mServer.stop(0);
        }
        SdkTestSupport.reset();
        // bannerEventsReachAnalytics sets this system property; clearing it keeps the endpoint
        // from leaking into later tests in the same JVM.
        System.clearProperty("com.amazonaws.kinesis.endpoint");
    }

    private ServiceManager start(String providers, String settings) throws Exception {
        return start(providers, settings, "");
    }

    private ServiceManager start(String providers, String settings, String otherSections) throws Exception {
        mServer = SdkTestSupport.serve("/remote-config/v4/", mFetched);
        // For example providers {admob} and settings ,"showBannerAds":false give
        // ,"banners":{"included":true,"bannersProviders":[{admob}],"showBannerAds":false}, and
        // otherSections follows as further top-level sections.
        String sections = ",\"banners\":{\"included\":true,\"bannersProviders\":[" + providers + "]" + settings + "}" + otherSections;
        ServiceManager serviceManager = SdkTestSupport.startAsGame(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mServer), "", sections));
        // Waits up to 10 s for onBannerConfigurationUpdate to reach Unity, and fails the test if
        // it never does.
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("onBannerConfigurationUpdate"), 10000));
        // The condition is always false, so this runs the main looper for the full 700 ms and its
        // answer is ignored; pending main-thread work gets time to run before the test calls show.
        SdkTestSupport.runUntil(() -> false, 700);
        return serviceManager;
    }

    private ViewGroup content() {
        return mActivity.findViewById(android.R.id.content);
    }

    /**
     * Searches the content frame's direct children and, inside a child group, only its first
     * child, so a view nested deeper or not first in its wrapper is not found; answers the first
     * match or null.
     */
    private <T extends View> T shown(Class<T> viewClass) {
        for (int i = 0; i < content().getChildCount(); i++) {
            View child = content().getChildAt(i);
            if (viewClass.isInstance(child)) {
                return viewClass.cast(child);
            }
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0 && viewClass.isInstance(((ViewGroup) child).getChildAt(0))) {
                return viewClass.cast(((ViewGroup) child).getChildAt(0));
            }
        }
        return null;
    }

    @Test
    public void showPutsTheProvidersBannerInTheLayoutAndHideRemovesIt() throws Exception {
        ServiceManager serviceManager = start("{\"provider\":\"admob\",\"adKey\":\"ca-app-pub-1\"}", "");

        // show answers true when it accepts the request, but the view appears later, so the checks
        // below poll the main looper.
        assertTrue(serviceManager.getBanners().show());
        assertTrue(SdkTestSupport.runUntil(() -> shown(AdView.class) != null, 5000));
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("onBannerShown"), 5000));
        assertTrue(serviceManager.getBanners().isShown());

        serviceManager.getBanners().hide();
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("onBannerHidden"), 5000));
        // No polling here: the AdView is expected to be gone from the layout once onBannerHidden
        // has arrived.
        assertEquals(null, shown(AdView.class));
    }

    @Test
    public void aFailingProviderPassesToTheNext() throws Exception {
        // The applovin entry's key is a single space; the test expects the waterfall to move on to
        // the startapp entry and put its Banner in the layout.
        ServiceManager serviceManager = start("{\"provider\":\"applovin\",\"adKey\":\" \"},{\"provider\":\"startapp\",\"adKey\":\"dev;app\"}", "");
        serviceManager.getBanners().show();

        assertTrue(SdkTestSupport.runUntil(() -> shown(Banner.class) != null, 5000));
    }

    @Test
    public void whenTheLastProviderAndTheHouseAdsFailTheGameHearsIt() throws Exception {
        // The only provider has the same blank key and houseAdsMode is disable, so nothing can be
        // shown and Unity should receive onBannerFailed.
        ServiceManager serviceManager = start("{\"provider\":\"applovin\",\"adKey\":\" \"}", ",\"houseAdsMode\":\"disable\"");
        serviceManager.getBanners().show();

        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("onBannerFailed"), 5000));
    }

    @Test
    public void showRefusesWhileBannersAreOff() throws Exception {
        ServiceManager serviceManager = start("{\"provider\":\"admob\",\"adKey\":\"ca-app-pub-1\"}", ",\"showBannerAds\":false");

        // With showBannerAds false, show answers false at once and the service reports itself
        // inactive.
        assertFalse(serviceManager.getBanners().show());
        assertFalse(serviceManager.getBanners().isActive());
    }

    @Test
    public void fetchedProvidersRebuildTheWaterfall() throws Exception {
        // Served as the fetched configuration: it names only startapp while the local list names
        // only admob, and the startapp Banner is expected to win.
        mFetched = "{\"banners\":{\"bannersProviders\":[{\"provider\":\"startapp\",\"adKey\":\"dev;app\"}]}}";
        ServiceManager serviceManager = start("{\"provider\":\"admob\",\"adKey\":\"ca-app-pub-1\"}", "");
        serviceManager.getBanners().show();

        assertTrue(SdkTestSupport.runUntil(() -> shown(Banner.class) != null, 5000));
        assertEquals(null, shown(AdView.class));
    }

    @Test
    public void settingsFollowTheConfiguration() throws Exception {
        ServiceManager serviceManager = start("{\"provider\":\"admob\",\"adKey\":\"ca-app-pub-1\"}",
                ",\"showAdsAtTop\":true,\"scaleScene\":true,\"adDisplayTime\":0");
        BannersImpl banners = (BannersImpl) serviceManager.getBanners();

        // Each getter mirrors a key given above; onlyAdMobIsConfigured holds because the provider
        // list has just the admob entry.
        assertTrue(banners.isAlignedToTop());
        assertTrue(banners.shouldScaleScene());
        assertTrue(banners.onlyAdMobIsConfigured());
        assertEquals(0, banners.mAdDisplayTime);
        assertEquals(50f, banners.getAdHeight(), 0f);
    }

    @Test
    public void houseAdsShowTheSdksPageAndOpenTheirLinks() throws Exception {
        // A new house-ads file is placed before start; after start the SDK is expected to have
        // turned it into houseAds.json, removed the _new file and written index.html beside it.
        File houseAds = new File(mActivity.getExternalCacheDir(), "ttpsdk/houseAds");
        houseAds.mkdirs();
        Files.write(new File(houseAds, "houseAds_new.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        ServiceManager serviceManager = start("", "");
        assertTrue(new File(houseAds, "index.html").exists());
        assertTrue(new File(houseAds, "houseAds.json").exists());
        assertFalse(new File(houseAds, "houseAds_new.json").exists());

        // With an empty provider list, show is expected to put the house-ads page, a WebView, into
        // the layout.
        serviceManager.getBanners().show();
        assertTrue(SdkTestSupport.runUntil(() -> shown(WebView.class) != null, 5000));
        WebView page = shown(WebView.class);
        // The page is loaded from the cache folder as a file URL with a height query parameter
        // appended.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file://" + houseAds.getAbsolutePath() + "/index.html?height="));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://open?id=com.other.game");
        Intent opened = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game", opened.getDataString());
    }

    @Test
    public void bannerEventsReachAnalytics() throws Exception {
        // Sends the TT analytics stream to port 1 on the loopback address; tearDown clears the
        // property again.
        System.setProperty("com.amazonaws.kinesis.endpoint", "http://127.0.0.1:1");
        String analytics = ",\"analytics\":{\"included\":true,\"ttAnalytics\":{\"key\":\"" + SdkTestSupport.TT_KEY + "\"},"
                + "\"deltaDna\":{\"key\":\"env\",\"collectUrl\":\"http://127.0.0.1:1/c\",\"engageUrl\":\"http://127.0.0.1:1/e\"}}";
        ServiceManager serviceManager = start("{\"provider\":\"admob\",\"adKey\":\"ca-app-pub-1\"}", "", analytics);
        serviceManager.getBanners().show();

        // Both lines come from AnalyticsImpl after show, and logged needs the whole message to
        // match exactly.
        assertTrue(SdkTestSupport.runUntil(() -> logged("logEvent: TT Mediation Banner Ads") && logged("logEvent: adShow"), 5000));
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsImpl")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
