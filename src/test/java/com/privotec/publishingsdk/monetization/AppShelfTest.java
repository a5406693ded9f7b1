/*
 * Robolectric tests of the app shelf location. Each test starts the SDK as a game against a local
 * remote-config server that answers "{}", waits for the moreApps location to load, shows it, and
 * drives the shown WebView's client by hand. The tests then check what the game hears, which page
 * is loaded and which activity is started. The start helper builds the locationMgr and appShelf
 * config sections. showShelf reports and shows the location and fires onPageFinished itself, since
 * Robolectric's shadow WebView loads nothing. Setup and teardown both reset the SDK's shared
 * state, so one test's run does not leak into the next.
 */
package com.privotec.publishingsdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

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

@RunWith(RobolectricTestRunner.class)
public class AppShelfTest {
    private Activity mActivity;
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        // Resetting before the activity and SDK are built clears state left by an earlier test,
        // including one that failed halfway.
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both delegates are installed before start launches the SDK, so its location and WebView
        // callbacks have them from the first event.
        ServiceManager.setLocationMgrDelegate(new UnityLocationMgrDelegate());
        ServiceManager.setWebViewDelegate(new UnityWebViewDelegate());
        // The remote config answers an empty object, so the only settings are the local ones start
        // passes in; tearDown stops this server.
        mServer = SdkTestSupport.serve("/remote-config/v4/", "{}");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        SdkTestSupport.reset();
    }

    /**
     * The settings string is appended inside the appShelf object, so callers pass a leading comma,
     * as in ",\"openOnNewActivity\":true", or "" for the defaults. moreApps draws only from the
     * appShelf source, and the helper waits up to 10000 ms for its OnLocationLoaded.
     */
    private LocationMgr start(String settings) throws Exception {
        String sections = ",\"locationMgr\":{\"included\":true,\"sources\":{\"appShelf\":{}},\"locations\":{\"moreApps\":{\"source\":[\"appShelf\"]}}}"
                + ",\"appShelf\":{\"included\":true" + settings + "}";
        ServiceManager serviceManager = SdkTestSupport.startAsGame(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mServer), "", sections));
        assertNotNull(serviceManager);
        assertTrue(SdkTestSupport.unityLogged("OnLocationLoaded({ \"location\":\"moreApps\"", 10000));
        return serviceManager.getLocationMgr();
    }

    /**
     * The report must come before show, because show gives 0 for an unreported location; for this
     * source the test expects 1. The helper then polls up to 5000 ms for a shown WebView.
     */
    private WebView showShelf(LocationMgr locationMgr) throws Exception {
        locationMgr.reportLocation("moreApps");
        assertEquals(1, locationMgr.show("moreApps"));
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.shownWebView(mActivity) != null, 5000));
        WebView page = SdkTestSupport.shownWebView(mActivity);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return page;
    }

    @Test
    public void theSdksOwnPageLoadsTheLocationShowsAndClosesWithIt() throws Exception {
        WebView page = showShelf(start(""));
        // The shelf page lives under the external cache dir, and the loaded URL must be that file
        // followed by a query that starts with ?width=.
        File shelf = new File(mActivity.getExternalCacheDir(), "ttpsdk/appShelf/index.html");
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file://" + shelf.getPath() + "?width="));
        // the page's scripts reach no other file and no other origin
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
        // The written page must contain the close link that the test later sends through
        // shouldOverrideUrlLoading.
        assertTrue(new String(Files.readAllBytes(shelf.toPath()), StandardCharsets.UTF_8).contains("privotec://appshelf?close=yes"));
        assertTrue(SdkTestSupport.unityLogged("OnShown({ \"location\":\"moreApps\"", 5000));

        // A close link with an extra scroll parameter still closes: the game must hear OnClosed,
        // and no WebView may stay shown.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://appshelf?close=yes&scroll=no");

        assertTrue(SdkTestSupport.unityLogged("OnClosed({ \"location\":\"moreApps\"", 5000));
        assertNull(SdkTestSupport.shownWebView(mActivity));
    }

    @Test
    public void thePagesActionsReachTheGame() throws Exception {
        // A page already written before start must be kept as it is, so the test writes its own
        // index.html and compares its bytes after the shelf is shown.
        File shelf = new File(mActivity.getExternalCacheDir(), "ttpsdk/appShelf/index.html");
        shelf.getParentFile().mkdirs();
        Files.write(shelf.toPath(), "<html>shelf</html>".getBytes(StandardCharsets.UTF_8));
        WebView page = showShelf(start(""));
        assertEquals("<html>shelf</html>", new String(Files.readAllBytes(shelf.toPath()), StandardCharsets.UTF_8));

        // The sound's file name is resolved against the shelf directory, which is why the log
        // check looks for /ttpsdk/appShelf/tap.mp3.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://playSound?soundFile=tap.mp3");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://startAnimationEnded");
        assertTrue(SdkTestSupport.unityLogged("/ttpsdk/appShelf/tap.mp3", 5000));
        assertTrue(SdkTestSupport.unityGot("onStartAnimationEnded", 5000));

        // A link with an id opens the store page for that package and closes the shelf; the
        // started intent is taken from the application.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://appshelf?id=com.other.game&appName=Other&scroll=yes");
        Intent opened = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game", opened.getDataString());
        assertTrue(SdkTestSupport.unityGot("OnClosed", 5000));
    }

    @Test
    public void inItsOwnActivityTheShelfReportsThroughTheManifestReceiver() throws Exception {
        // With openOnNewActivity set, show starts WebViewActivity for a result. The test polls for
        // that intent and builds the activity from it, as Robolectric does not launch started
        // activities.
        LocationMgr locationMgr = start(",\"openOnNewActivity\":true");
        locationMgr.reportLocation("moreApps");
        locationMgr.show("moreApps");
        assertTrue(SdkTestSupport.runUntil(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null, 5000));
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        WebViewActivity shelf = Robolectric.buildActivity(WebViewActivity.class, intent).setup().windowFocusChanged(true).get();

        assertTrue(SdkTestSupport.unityGot("OnShown", 5000));
        // The shelf's WebView is taken as the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) shelf.findViewById(android.R.id.content)).getChildAt(0);
        // A plain http link is not taken over: false lets the WebView load it itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://a.b"));
        shelf.onBackPressed();
        assertTrue(SdkTestSupport.unityGot("OnClosed", 5000));
        // The back button closes the shelf, the game hears OnClosed, and the activity's result is
        // set to the back-button code.
        assertEquals(WebViewActivity.APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON, shadowOf(shelf).getResultCode());
    }
}
