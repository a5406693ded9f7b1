/*
 * Robolectric tests of the promotion page location. Besides the remote-config server, each test
 * runs an https server on 127.0.0.1. It answers promotion requests with mAnswer, /skin.zip with a
 * zip holding index.html, and any other path with a zip holding banner.png. The tests check what
 * the SDK saves under ttpsdk/promoPage in the external cache and which ad units it keeps. They
 * also check how the shown page's action links reach the game and the saved counters, and how back
 * and a separate activity close the page. mRequests records every request URI, so tests can check
 * the query.
 */
package com.privotec.publishingsdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.unity.UnityLocationMgrDelegate;
import com.privotec.publishingsdk.unity.UnityWebViewDelegate;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The promotion server answers over https, as the SDK asks it: the test serves it on 127.0.0.1
 * with a certificate it makes, which the test's client trusts. Conscrypt is left out, as the JVM's
 * own TLS serves both sides.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PromotionPageTest {
    /**
     * Built once per class in makeCertificate and used by every server's configurator; its socket
     * factory also becomes the default for HttpsURLConnection.
     */
    private static SSLContext sSslContext;

    private Activity mActivity;
    private HttpServer mConfigServer;
    private HttpsServer mPromotionServer;
    /**
     * Synchronized because the server's handler adds to it on its own thread while the test thread
     * reads it.
     */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The promotion answer to serve: setUp sets a default with two units, and a test may replace
     * it before calling start.
     */
    private String mAnswer;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        // Only the temp file's name is used: the file is deleted so keytool can create the
        // keystore at that path.
        File keyStoreFile = File.createTempFile("promotion", ".p12");
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "password", "-keypass", "password")
                .redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot stall keytool; an
        // exit code of 0 is required.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "password".toCharArray());
        }
        keyStoreFile.delete();
        // One keystore serves both sides: the key manager presents the certificate, and the trust
        // manager trusts that same certificate.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "password".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        sSslContext = SSLContext.getInstance("TLS");
        sSslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This is a JVM-wide default, so the SDK's https connections in every test of the class
        // accept this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(sSslContext.getSocketFactory());
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mConfigServer = SdkTestSupport.serve("/remote-config/v4/", "{}");
        // Port 0 lets the system pick a free port; base() and start read the chosen port back from
        // getAddress.
        mPromotionServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mPromotionServer.setHttpsConfigurator(new HttpsConfigurator(sSslContext));
        // Each request's URI is recorded before answering. Promotion paths get mAnswer, and any
        // other path, such as /au1.zip, gets a zip whose banner.png holds "image of " followed by
        // the path.
        mPromotionServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mRequests.add(exchange.getRequestURI().toString());
            byte[] body;
            if (path.startsWith("/rest/promotions/")) {
                body = mAnswer.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/skin.zip")) {
                body = zip("index.html", "<html>promotions</html>");
            } else {
                body = zip("banner.png", "image of " + path);
            }
            // A length of 0 sends the body chunked, so its size need not be known before writing.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mPromotionServer.start();
        // The default answer asks for a minimum and maximum of 1 campaign unit, chosen from au1
        // with priority 1 and au2 with priority 2, each capped at 100 impressions.
        mAnswer = answer("{\"type\":\"campaign\",\"min\":1,\"max\":1}", adUnit("au1", 1, 100), adUnit("au2", 2, 100));
    }

    @After
    public void tearDown() throws Exception {
        mPromotionServer.stop(0);
        mConfigServer.stop(0);
        SdkTestSupport.reset();
    }

    /**
     * The helper builds a zip with one entry, and any exception is rethrown unchecked, so callers
     * need no throws clause.
     */
    private static byte[] zip(String name, String content) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(content.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String base() {
        return "https://127.0.0.1:" + mPromotionServer.getAddress().getPort();
    }

    /**
     * One unit's JSON: its bundle id is com.other.<id>, and its single creative set downloads
     * <base>/<id>.zip and names banner.png as its image. The tests look for that file under
     * adUnits/<id>/.
     */
    private String adUnit(String id, int priority, int maxImpressions) {
        return "{\"adUnitId\":\"" + id + "\",\"type\":\"campaign\",\"bundleId\":\"com.other." + id + "\",\"priority\":" + priority
                + ",\"maxImpressions\":" + maxImpressions + ",\"creativeSets\":[{\"compressedResources\":\"" + base() + "/" + id + ".zip\","
                + "\"priorities\":{\"1\":100},\"resources\":{\"image\":\"banner.png\"}}]}";
    }

    /**
     * minMax is the JSON text of the single minMaxAdUnitToDownload entry, placed beside the skin
     * URL and the unit list.
     */
    private String answer(String minMax, String... adUnits) {
        return "{\"promotionPage\":{\"skinUrl\":\"" + base() + "/skin.zip\",\"minMaxAdUnitToDownload\":[" + minMax + "],"
                + "\"adUnits\":[" + String.join(",", adUnits) + "]}}";
    }

    /**
     * The delegates are set on every start, including the second start after SdkTestSupport.reset
     * in some tests. serverDomain points at the local https server, and promotionSettings is
     * appended inside promotionPage with a leading comma. Unlike the other helpers this one does
     * not wait, so callers wait for OnLocationLoaded themselves.
     */
    private LocationMgr start(String promotionSettings) throws Exception {
        ServiceManager.setLocationMgrDelegate(new UnityLocationMgrDelegate());
        ServiceManager.setWebViewDelegate(new UnityWebViewDelegate());
        String sections = ",\"locationMgr\":{\"included\":true,\"sources\":{\"promotionPage\":{}},\"locations\":{\"store\":{\"source\":[\"promotionPage\"]}}}"
                + ",\"promotionPage\":{\"included\":true,\"serverDomain\":\"127.0.0.1:" + mPromotionServer.getAddress().getPort() + "\"" + promotionSettings + "}";
        ServiceManager serviceManager = SdkTestSupport.startAsGame(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mConfigServer), "", sections));
        return serviceManager.getLocationMgr();
    }

    private File promoPage(String path) {
        return new File(mActivity.getExternalCacheDir(), "ttpsdk/promoPage/" + path);
    }

    /**
     * Builds the link the page sends, with the actions array URL-encoded as the response
     * parameter.
     */
    private static String action(String actions) throws Exception {
        return "privotec://action?response=" + URLEncoder.encode("{\"actions\":[" + actions + "]}", "UTF-8");
    }

    @Test
    public void aLocationLoadsFromThePromotionServer() throws Exception {
        start("");

        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 10000));
        // The first request names the package, the store location and portrait orientation under
        // the promotions path.
        assertTrue(mRequests.get(0).startsWith("/rest/promotions/google/" + mActivity.getPackageName() + "/store/?orientation=portrait"));
        assertTrue(promoPage("store/index.html").exists());
        JSONObject content = new JSONObject(new String(Files.readAllBytes(promoPage("store/content.json").toPath()), StandardCharsets.UTF_8));
        // content.json keeps both units from the answer, but with a max of 1 only au1, the
        // priority-1 unit, has its banner downloaded.
        assertEquals(2, content.getJSONObject("promotionPage").getJSONArray("adUnits").length());
        assertTrue(promoPage("adUnits/au1/banner.png").exists());
        assertFalse(promoPage("adUnits/au2/banner.png").exists());
        // reported loaded once
        SdkTestSupport.runUntil(() -> false, 500);
        assertEquals(1, ShadowLog.getLogsForTag("PromotionPageImpl").stream().filter(item -> item.msg.endsWith("onLocationLoaded - store")).count());
    }

    @Test
    public void withTheServerDownTheSavedPageIsUsed() throws Exception {
        // The first start saves the page. After the reset, with the promotion server stopped, a
        // second start must still load the location from what was saved.
        start("");
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 10000));
        SdkTestSupport.reset();
        mPromotionServer.stop(0);

        start("");

        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 10000));
    }

    @Test
    public void aBadAnswerOrTooFewAdUnitsFailTheLocation() throws Exception {
        // {} has no promotionPage and is logged as invalid JSON; each case resets the SDK before
        // the next start.
        mAnswer = "{}";
        start("");
        assertTrue(SdkTestSupport.unityLogged("PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR", 10000));
        SdkTestSupport.reset();

        // A minimum of 3 with a single unit offered falls below the minimum.
        mAnswer = answer("{\"type\":\"campaign\",\"min\":3,\"max\":3}", adUnit("au1", 1, 100));
        start("");
        assertTrue(SdkTestSupport.unityLogged("PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR", 10000));
        SdkTestSupport.reset();

        // a creative set without its resources is no set
        mAnswer = answer("{\"type\":\"campaign\",\"min\":1,\"max\":1}", adUnit("au3", 1, 100).replace(",\"resources\":{\"image\":\"banner.png\"}", ""));
        start("");
        assertTrue(SdkTestSupport.unityLogged("PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR", 10000));
    }

    @Test
    public void theShownPageActsOnItsActions() throws Exception {
        LocationMgr locationMgr = start("");
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 10000));
        locationMgr.reportLocation("store");
        assertEquals(1, locationMgr.show("store"));
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.shownWebView(mActivity) != null, 5000));
        WebView page = SdkTestSupport.shownWebView(mActivity);
        // The shown page is the skin's index.html saved in the store folder and loaded with a
        // ?width= query.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file://" + promoPage("store/index.html").getPath() + "?width="));

        // onPageFinished is fired by hand, and the game must then hear OnShown.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(SdkTestSupport.unityGot("OnShown", 10000));
        // One link can carry several actions, here an impression for au1 and a sound. Impressions
        // are counted in the shared preferences named adUnitGatheredData followed by the unit id.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, action(
                "{\"type\":\"impressions\",\"adUnitIds\":[\"au1\"]},{\"type\":\"playSound\",\"fileName\":\"tap.mp3\"}"));
        assertTrue(SdkTestSupport.unityGot("onPlaySound", 10000));
        assertEquals(1, mActivity.getSharedPreferences("adUnitGatheredDataau1", 0).getInt("impressions", 0));

        // A click opens the store page for its id, adds one to the unit's clicks, and closes the
        // page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, action("{\"type\":\"click\",\"id\":\"com.other.au1\",\"adUnitId\":\"au1\"}"));
        Intent opened = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("https://play.google.com/store/apps/details?id=com.other.au1", opened.getDataString());
        assertEquals(1, mActivity.getSharedPreferences("adUnitGatheredDataau1", 0).getInt("clicks", 0));
        assertTrue(SdkTestSupport.unityGot("OnClosed", 10000));
        assertEquals(null, SdkTestSupport.shownWebView(mActivity));
    }

    @Test
    public void theBackKeyClosesThePage() throws Exception {
        LocationMgr locationMgr = start("");
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 10000));
        locationMgr.reportLocation("store");
        locationMgr.show("store");
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.shownWebView(mActivity) != null, 5000));

        WebView page = SdkTestSupport.shownWebView(mActivity);
        // The back key is sent straight to the WebView's key listener, which is read by reflection
        // from View's private mListenerInfo and its mOnKeyListener field.
        Field listenerInfo = View.class.getDeclaredField("mListenerInfo");
        listenerInfo.setAccessible(true);
        Object listeners = listenerInfo.get(page);
        Field onKey = listeners.getClass().getDeclaredField("mOnKeyListener");
        onKey.setAccessible(true);
        ((View.OnKeyListener) onKey.get(listeners)).onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertTrue(SdkTestSupport.unityGot("OnClosed", 10000));
        assertTrue(locationMgr.isClosedByBackButton());
    }

    @Test
    public void onANewActivityThePageReportsThroughTheManifestReceiver() throws Exception {
        // With openOnNewActivity set, show starts PromotionPageWebViewActivity for a result, and
        // the test builds that activity from the intent.
        LocationMgr locationMgr = start(",\"openOnNewActivity\":true");
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 10000));
        locationMgr.reportLocation("store");
        locationMgr.show("store");

        assertTrue(SdkTestSupport.runUntil(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null, 5000));
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(PromotionPageWebViewActivity.class.getName(), intent.getComponent().getClassName());
        PromotionPageWebViewActivity pageActivity = Robolectric.buildActivity(PromotionPageWebViewActivity.class, intent).setup().windowFocusChanged(true).get();
        assertTrue(SdkTestSupport.unityGot("OnShown", 10000));

        WebView page = (WebView) ((ViewGroup) pageActivity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, action("{\"type\":\"click\",\"id\":\"com.other.au1\",\"adUnitId\":\"au1\"}"));
        // The click count is polled for up to 5000 ms rather than read at once, as the click is
        // handled in the page's own activity.
        assertTrue(SdkTestSupport.runUntil(() -> mActivity.getSharedPreferences("adUnitGatheredDataau1", 0).getInt("clicks", 0) == 1, 5000));
        assertEquals("https://play.google.com/store/apps/details?id=com.other.au1", shadowOf(mActivity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void adUnitsAreChosenByPriorityAndTheirCaps() throws Exception {
        // units no other test downloads, so a download left running by one cannot stand in here
        mActivity.getSharedPreferences("adUnitGatheredDatacapped", 0).edit().putInt("impressions", 1).commit();
        mAnswer = answer("{\"type\":\"campaign\",\"min\":1,\"max\":1}", adUnit("capped", 1, 1), adUnit("open", 2, 100));
        start("");

        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 10000));
        assertTrue(promoPage("adUnits/open/banner.png").exists());
        assertFalse(promoPage("adUnits/capped/banner.png").exists());
    }

    @Test
    public void theModeLotteryHoldsUntilItsExpiry() throws Exception {
        // With weights of gold 1 and never 0 and an expiry in the future, the test expects gold to
        // be drawn, saved in LocalStorage and sent as &mode=gold.
        start(",\"modeInfo\":{\"expiry\":\"2099-01-01T00:00:00+0000\",\"modes\":{\"gold\":1,\"never\":0}}");
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 10000));
        assertTrue(mRequests.get(0).contains("&mode=gold"));
        assertEquals("gold", new com.privotec.publishingsdk.core.utils.LocalStorage(mActivity).getString("mode"));
        SdkTestSupport.reset();
        mRequests.clear();

        // With an expiry in the past, no mode is sent.
        start(",\"modeInfo\":{\"expiry\":\"2000-01-01T00:00:00+0000\",\"modes\":{\"gold\":1}}");
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 10000));
        assertFalse(mRequests.get(0).contains("&mode="));
        SdkTestSupport.reset();
        mRequests.clear();

        // no mode to draw
        start(",\"modeInfo\":{\"expiry\":\"2099-01-01T00:00:00+0000\",\"modes\":{\"never\":0}}");
        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 10000));
        assertFalse(mRequests.get(0).contains("&mode="));
    }

    @Test
    public void cleanUpRemovesWhatNoLocationUses() throws Exception {
        // After loading, folders under skins and adUnits that no location uses must be removed,
        // while au1's folder stays.
        File staleSkin = promoPage("skins/stale");
        File staleAdUnit = promoPage("adUnits/old");
        staleSkin.mkdirs();
        staleAdUnit.mkdirs();
        start("");

        assertTrue(SdkTestSupport.unityGot("OnLocationLoaded", 10000));
        assertTrue(SdkTestSupport.runUntil(() -> !staleSkin.exists() && !staleAdUnit.exists(), 5000));
        assertTrue(promoPage("adUnits/au1").exists());
    }
}
