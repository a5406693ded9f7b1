/*
 * Robolectric tests drive ServiceManager startup the way a game does and check what comes out.
 * They cover the Unity ready messages and their order, and how fetched, local and saved
 * configuration combine. They also cover rejection of bad startup JSON, audience mode from a birth
 * year, level reporting, game time accounting and the resume states of the life cycle manager. A
 * local server gives a remote configuration whose external section differs from the local one, so
 * each assertion can tell which source a value came from.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.unity.UnityConfigurationDelegate;
import com.privotec.publishingsdk.unity.UnityStartupDelegate;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Longer than one 4096-byte read, three bytes a character, so a read ends inside one. */
    private static final String TITLE = "\u20ac".repeat(3000);

    private Activity mActivity;
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = mActivity;
        // The fetched external section turns buy-me off and carries a long multi-byte title, and
        // its global section sets log level 2.
        mServer = SdkTestSupport.serve("/remote-config/v4/", "{\"externalConfiguration\":{\"buyMePopupEnabled\":false,\"title\":\"" + TITLE + "\"},\"global\":{\"logLevel\":2}}");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        SdkTestSupport.reset();
    }

    /**
     * Builds startup JSON holding store, orientation and language, which badPsdkJsonGivesNull
     * shows are each required; the extra global text is spliced in after language. The local
     * external section has buy-me on and rate-me off, the opposite of the fetched buy-me value.
     */
    private JSONObject psdk(String global) throws Exception {
        return new JSONObject("{\"global\":{\"store\":\"google\",\"orientation\":\"portrait\",\"language\":\"en\"" + global + "},"
                + "\"configurationFetcher\":{\"serverDomain\":\"" + SdkTestSupport.domain(mServer) + "\",\"workWithHttps\":false},"
                + "\"externalConfiguration\":{\"buyMePopupEnabled\":true,\"rateMePopupEnabled\":false}}");
    }

    private ServiceManager startAsUnity(String json) throws Exception {
        // Set before startAsGame so that the configuration messages reach Unity during this start.
        ServiceManager.setConfigurationDelegate(new UnityConfigurationDelegate());
        return SdkTestSupport.startAsGame(mActivity, json);
    }

    @Test
    public void unityStartReachesConfigurationReadyThenPsdkReady() throws Exception {
        ServiceManager serviceManager = startAsUnity(psdk(",\"audienceMode\":\"non-children\"").toString());

        assertNotNull(serviceManager);
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("OnPSDKReady"), 10000));
        List<String> messages = SdkTestSupport.unityMessages();
        assertTrue(messages.indexOf("OnConfigurationReady") >= 0 && messages.indexOf("OnConfigurationReady") < messages.indexOf("OnPSDKReady"));
    }

    @Test
    public void fetchedConfigurationIsReadByTheServicesAndSaved() throws Exception {
        ServiceManager serviceManager = startAsUnity(psdk(",\"audienceMode\":\"non-children\"").toString());

        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("OnConfigurationLoaded"), 10000));
        // The local value was true, so false here proves the fetched value replaced it.
        assertFalse(serviceManager.getExtConfiguration().isBuyMePopupEnabled());
        // The fetched section does not name rate-me, so the local false remains.
        assertFalse(serviceManager.getExtConfiguration().isRateMePopupEnabled());
        // An intact title shows that multi-byte characters split across read boundaries are
        // rejoined correctly.
        assertEquals(TITLE, serviceManager.getConfigurationFetcher().getDictionary("externalConfiguration").get("title"));
        // the log level is applied just after the delegates hear of the fetch
        assertTrue(SdkTestSupport.runUntil(() -> serviceManager.getLogger().mLogLevel == 2, 5000));
        final File saved = new File(mActivity.getExternalCacheDir(), "ttpsdk/configuration.json");
        assertTrue(SdkTestSupport.runUntil(saved::exists, 8000));
    }

    @Test
    public void serverDownFallsBackToTheSavedConfiguration() throws Exception {
        // With the server stopped the fetch fails, so the only source for buy-me is the saved file
        // written next.
        mServer.stop(0);
        File saved = new File(mActivity.getExternalCacheDir(), "ttpsdk/configuration.json");
        saved.getParentFile().mkdirs();
        // The saved external configuration is stored as a JSON string holding an object, not as an
        // object, and the fallback must parse it in that form.
        java.nio.file.Files.write(saved.toPath(), "{\"externalConfiguration\":\"{\\\"buyMePopupEnabled\\\":false}\"}".getBytes("UTF-8"));
        final AtomicBoolean fetched = new AtomicBoolean();
        // the fetch starts with the first resume: the delegate is added before it
        ServiceManager serviceManager = SdkTestSupport.start(mActivity, psdk(",\"audienceMode\":\"non-children\"").toString(), new UnityStartupDelegate());
        // The delegate records the success flag, and waiting for it to become true shows that
        // falling back to the saved copy counts as a successful fetch.
        serviceManager.getConfigurationFetcher().addConfigurationFetcherDelegate(succeed -> fetched.set(succeed));
        serviceManager.getAppLifeCycleMgr().onResume();

        assertTrue(SdkTestSupport.runUntil(fetched::get, 10000));
        // The local configuration said true, so false comes from the saved file.
        assertFalse(serviceManager.getExtConfiguration().isBuyMePopupEnabled());
    }

    @Test
    public void badPsdkJsonGivesNull() throws Exception {
        // Text that is not JSON gives null rather than a manager.
        assertNull(SdkTestSupport.start(mActivity, "not json", new UnityStartupDelegate()));
        for (String key : new String[] {"store", "orientation", "language"}) {
            JSONObject json = psdk("");
            json.getJSONObject("global").remove(key);
            // The removed key is used as the failure message, so a failure names which required
            // field was not enforced.
            assertNull(key, SdkTestSupport.start(mActivity, json.toString(), new UnityStartupDelegate()));
        }
    }

    @Test
    public void globalLicenceKeyReachesTheExternalConfiguration() throws Exception {
        ServiceManager serviceManager = SdkTestSupport.start(mActivity, psdk(",\"googlePlayLicenceKey\":\"KEY\"").toString(), new UnityStartupDelegate());

        assertEquals("KEY", serviceManager.getExtConfiguration().getGooglePlayLicenceKey());
    }

    @Test
    public void mixedUnknownAudienceHoldsPsdkReadyUntilABirthYear() throws Exception {
        // Mixed audience with a children age of 16 starts as MIXED_UNKNOWN and holds ready until a
        // birth year is given.
        ServiceManager serviceManager = startAsUnity(psdk(",\"audienceMode\":\"mixed\",\"childrenAge\":16").toString());

        // No OnPSDKReady within one second shows that ready is held while the age is unknown.
        assertFalse(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("OnPSDKReady"), 1000));
        assertEquals(GlobalData.AudienceMode.MIXED_UNKNOWN, serviceManager.getAudience().getAudienceMode());

        int year = Calendar.getInstance().get(Calendar.YEAR);
        serviceManager.getAudience().setBirthYear(year - 16);
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("OnPSDKReady"), 5000));
        // A birth year of current year minus 16 gives 15, so age is computed as current year minus
        // birth year minus one, which is below 16 and therefore children.
        assertEquals(15, serviceManager.getAudience().getAge());
        assertEquals(GlobalData.AudienceMode.MIXED_CHILDREN, serviceManager.getAudience().getAudienceMode());
        // Current year minus 18 gives 17 by the same rule, at least the children age, so the mode
        // becomes non-children.
        serviceManager.getAudience().setBirthYear(year - 18);
        assertEquals(GlobalData.AudienceMode.MIXED_NON_CHILDREN, serviceManager.getAudience().getAudienceMode());
    }

    @Test
    public void fixedAudienceModeIgnoresTheAge() throws Exception {
        ServiceManager serviceManager = SdkTestSupport.start(mActivity, psdk(",\"audienceMode\":\"children\"").toString(), new UnityStartupDelegate());
        // Even an adult birth year leaves a fixed children mode unchanged.
        serviceManager.getAudience().setBirthYear(1970);

        assertEquals(GlobalData.AudienceMode.CHILDREN, serviceManager.getAudience().getAudienceMode());
    }

    @Test
    public void reportLevelKeepsTheHighest() throws Exception {
        ServiceManager serviceManager = SdkTestSupport.start(mActivity, psdk("").toString(), new UnityStartupDelegate());
        serviceManager.reportLevel(5);
        // A lower report after a higher one must not lower the stored level.
        serviceManager.reportLevel(3);

        assertEquals(5, ((GlobalData) serviceManager.getGlobalData()).getLevel());
    }

    @Test
    public void theGameTimeCountsEachForegroundStretchOnce() throws Exception {
        ServiceManager serviceManager = SdkTestSupport.start(mActivity, psdk("").toString(), new UnityStartupDelegate());
        serviceManager.getAppLifeCycleMgr().onResume();
        // The sleep makes the foreground stretch at least one second, so the total saved on pause
        // is at least 1000 ms.
        Thread.sleep(1000);
        serviceManager.getAppLifeCycleMgr().onPaused();
        // Pausing writes the running total to these preferences, which the next line reads before
        // resuming again.
        long saved = mActivity.getSharedPreferences(PSDKTimeManager.USERPREFS_KEY, 0).getLong(PSDKTimeManager.USERPREFS_TOTAL_GAME_TIME_KEY, 0);
        serviceManager.getAppLifeCycleMgr().onResume();

        assertTrue(saved >= 1000);
        // Under saved plus 500 ms means the second resume did not add the already saved stretch a
        // second time.
        assertTrue(serviceManager.getPsdkTimeManager().getTotalGameTime() < saved + 500);
    }

    @Test
    public void resumeStatesFollowTheTimeInBackground() throws Exception {
        ServiceManager serviceManager = SdkTestSupport.start(mActivity, psdk("").toString(), new UnityStartupDelegate());
        AppLifeCycleMgr lifeCycle = serviceManager.getAppLifeCycleMgr();

        // The first resume after start reports a restart, and a resume with no pause in between
        // reports nothing.
        assertEquals(AppLifeCycleResumeState.ALCRS_RESTART_APP, lifeCycle.onResume());
        assertEquals(AppLifeCycleResumeState.ALCRS_NONE, lifeCycle.onResume());
        lifeCycle.onPaused();
        assertEquals(AppLifeCycleResumeState.ALCRS_RESUME, lifeCycle.onResume());
        lifeCycle.onPaused();
        // With these config parameters a short pause is reported as a new session instead of a
        // plain resume.
        lifeCycle.setConfigParams(-1, 3600);
        assertEquals(AppLifeCycleResumeState.ALCRS_NEW_SESSION, lifeCycle.onResume());
        lifeCycle.onPaused();
        // With these parameters the same short pause is reported as a full restart.
        lifeCycle.setConfigParams(-2, -1);
        assertEquals(AppLifeCycleResumeState.ALCRS_RESTART_APP, lifeCycle.onResume());
    }
}
