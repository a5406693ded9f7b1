package com.privotec.publishingsdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.appshelf.WebViewActivity;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.unity.UnityLocationMgrDelegate;
import com.privotec.publishingsdk.unity.UnityWebViewDelegate;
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
public class AppShelfTest {
    private Activity mActivity;
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceManager.setLocationMgrDelegate(new UnityLocationMgrDelegate());
        ServiceManager.setWebViewDelegate(new UnityWebViewDelegate());
        mServer = SdkTestSupport.serve("/remote-config/v4/", "{}");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        SdkTestSupport.reset();
    }

    private LocationMgr start(boolean pageOnDisk, String settings) throws Exception {
        if (pageOnDisk) {
            File appShelf = new File(mActivity.getExternalCacheDir(), "ttpsdk/appShelf");
            appShelf.mkdirs();
            Files.write(new File(appShelf, "index.html").toPath(), "<html>shelf</html>".getBytes(StandardCharsets.UTF_8));
        }
        String sections = ",\"locationMgr\":{\"included\":true,\"sources\":{\"appShelf\":{}},\"locations\":{\"moreApps\":{\"source\":[\"appShelf\"]}}}"
                + ",\"appShelf\":{\"included\":true" + settings + "}";
        ServiceManager serviceManager = SdkTestSupport.startAsGame(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mServer), "", sections));
        assertNotNull(serviceManager);
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("OnLocMgrConfigurationLoaded"), 10000));
        return serviceManager.getLocationMgr();
    }

    private String unityMessage(String method) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (item.msg.contains("." + method + "(")) {
                return item.msg;
            }
        }
        return null;
    }

    private WebView showShelf(LocationMgr locationMgr) throws Exception {
        locationMgr.reportLocation("moreApps");
        assertEquals(1, locationMgr.show("moreApps"));
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.shownWebView(mActivity) != null, 5000));
        WebView page = SdkTestSupport.shownWebView(mActivity);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return page;
    }

    @Test
    public void theShelfOnDiskShowsAndClosesWithItsLocation() throws Exception {
        LocationMgr locationMgr = start(true, "");
        assertEquals(1, locationMgr.isLocationReady("moreApps"));
        WebView page = showShelf(locationMgr);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file://" + mActivity.getExternalCacheDir() + "/ttpsdk/appShelf/index.html?width="));
        assertTrue(SdkTestSupport.unityGot("OnShown", 5000));
        assertTrue(unityMessage("OnShown").contains("\"location\":\"moreApps\""));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://appshelf?close=yes&scroll=no");

        assertTrue(SdkTestSupport.unityGot("OnClosed", 5000));
        assertTrue(unityMessage("OnClosed").contains("\"location\":\"moreApps\""));
        assertNull(SdkTestSupport.shownWebView(mActivity));
    }

    @Test
    public void withoutThePageTheLocationIsNotReady() throws Exception {
        LocationMgr locationMgr = start(false, "");
        locationMgr.reportLocation("moreApps");

        assertEquals(0, locationMgr.isLocationReady("moreApps"));
        assertEquals(0, locationMgr.show("moreApps"));
    }

    @Test
    public void thePagesActionsReachTheGame() throws Exception {
        WebView page = showShelf(start(true, ""));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://playSound?soundFile=tap.mp3");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://startAnimationEnded");
        assertTrue(SdkTestSupport.unityGot("onPlaySound", 5000));
        assertTrue(unityMessage("onPlaySound").contains("/ttpsdk/appShelf/tap.mp3"));
        assertTrue(SdkTestSupport.unityGot("onStartAnimationEnded", 5000));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://appshelf?id=com.other.game&appName=Other&scroll=yes");
        Intent opened = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game", opened.getDataString());
        assertTrue(SdkTestSupport.unityGot("OnClosed", 5000));
    }

    @Test
    public void inItsOwnActivityTheShelfReportsThroughTheManifestReceiver() throws Exception {
        LocationMgr locationMgr = start(true, ",\"openOnNewActivity\":true");
        locationMgr.reportLocation("moreApps");
        locationMgr.show("moreApps");
        assertTrue(SdkTestSupport.runUntil(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null, 5000));
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        Robolectric.buildActivity(WebViewActivity.class, intent).setup();

        assertTrue(SdkTestSupport.unityGot("OnShown", 5000));
    }

    @Test
    public void theServiceAnswersFromWhatItHolds() throws Exception {
        File houseAds = new File(mActivity.getExternalCacheDir(), "ttpsdk/houseAds");
        houseAds.mkdirs();
        Files.write(new File(houseAds, "houseAds.json").toPath(), "{\"apps\":[]}".getBytes(StandardCharsets.UTF_8));
        LocationMgr locationMgr = start(false, "");
        locationMgr.reportLocation("moreApps");
        assertNull(ServiceManager.instance().getAppShelfService().getPSDKLastError());

        assertEquals("{\"apps\":[]}", ServiceManager.instance().getAppShelfService().getHouseAdsConfiguration());
        ((com.privotec.publishingsdk.monetization.Source) ServiceManager.instance().getAppShelfService()).show("moreApps");
        assertEquals(PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ServiceManager.instance().getAppShelfService().getPSDKLastError());
        assertFalse(locationMgr.isViewVisible());
    }
}
