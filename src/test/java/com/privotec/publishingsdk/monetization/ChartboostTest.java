/*
 * Robolectric tests of a location served by the Chartboost source. The SDK starts as a game with
 * local chartboost settings, the location manager shows the level location, and the tests check
 * the game's messages, the library's log and the back key. Chartboost and the TTChartboost wrapper
 * keep their state in static fields. resetChartboost sets those fields by reflection before each
 * test, so every test starts as if the process had just begun.
 */
package com.privotec.publishingsdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.chartboost.TTChartboost;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.unity.UnityLocationMgrDelegate;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChartboostTest {
    /**
     * The value that show is expected to return for the level location once its source is ready.
     */
    private static final long CHARTBOOST_ATTRIBUTES = 5;

    private Activity mActivity;
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        // This runs before the activity and SDK are built, so the wrapper initialises again
        // instead of finding the flags of the previous test.
        resetChartboost();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceManager.setLocationMgrDelegate(new UnityLocationMgrDelegate());
        mServer = SdkTestSupport.serve("/remote-config/v4/", "{}");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        SdkTestSupport.reset();
    }

    /** The SDK and its wrapper keep their state in statics: set as a new process has them. */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on cls itself, and set with a null target
        // works only for static fields; a renamed field fails with NoSuchFieldException.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void resetChartboost() throws Exception {
        setStatic(TTChartboost.class, "shouldInit", true);
        setStatic(TTChartboost.class, "mRegisteredAppLifeCycleMgr", false);
        setStatic(TTChartboost.class, "chartboostDidInitialize", false);
        setStatic(TTChartboost.class, "mActivity", null);
        setStatic(TTChartboost.class, "mDelegates", null);
        setStatic(Chartboost.class, "sStarted", false);
        setStatic(Chartboost.class, "sVisibleLocation", null);
        // sCached is emptied in place rather than replaced, so the same collection object stays in
        // the field.
        Field cached = Chartboost.class.getDeclaredField("sCached");
        cached.setAccessible(true);
        ((Collection<?>) cached.get(null)).clear();
    }

    /**
     * The helper waits up to 10000 ms for any OnLocationLoaded message, without checking which
     * location that message names.
     */
    private LocationMgr start() throws Exception {
        String sections = ",\"locationMgr\":{\"included\":true,\"sources\":{\"chartboost\":{}},\"locations\":{\"level\":{\"source\":[\"chartboost\"]}}}"
                + ",\"chartboost\":{\"included\":true,\"chartboostId\":\"cb-id\",\"chartboostSignature\":\"cb-signature\"}";
        ServiceManager serviceManager = SdkTestSupport.startAsGame(mActivity, SdkTestSupport.psdk(SdkTestSupport.domain(mServer), "", sections));
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("OnLocationLoaded"), 10000));
        return serviceManager.getLocationMgr();
    }

    @Test
    public void aCachedLocationShowsAndReportsTheImpression() throws Exception {
        LocationMgr locationMgr = start();
        locationMgr.reportLocation("level");

        assertEquals(CHARTBOOST_ATTRIBUTES, locationMgr.show("level"));
        // The show runs on to a close within 5000 ms without the test doing anything, and OnShown
        // must also appear among the messages.
        assertTrue(SdkTestSupport.runUntil(() -> SdkTestSupport.unityMessages().contains("OnClosed"), 5000));
        assertTrue(SdkTestSupport.unityMessages().contains("OnShown"));
        boolean impression = false;
        // The impression is found in the library's log under the tag ChartboostImpl: any entry
        // that starts with didDisplayInterstitial for location level counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ChartboostImpl")) {
            impression |= item.msg.startsWith("didDisplayInterstitial, location:level");
        }
        assertTrue(impression);
    }

    @Test
    public void theBackKeyGoesToTheShownImpression() throws Exception {
        LocationMgr locationMgr = start();
        locationMgr.reportLocation("level");
        locationMgr.show("level");

        // While the impression is showing, the app life cycle manager's back handler must report
        // the press as handled.
        assertTrue(ServiceManager.instance().getAppLifeCycleMgr().onBackPressed());
    }
}
