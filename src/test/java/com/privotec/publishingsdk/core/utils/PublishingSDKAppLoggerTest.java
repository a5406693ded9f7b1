/*
 * Robolectric tests check the SDK logger against a started ServiceManager whose log server address
 * points at a local port where nothing listens. Lines at or under the set level go to a log file
 * in the external cache, and lines above it are dropped. When the life cycle tries to send the
 * file and cannot reach the server, the sent lines return to the file ahead of any newer line. A
 * level outside the accepted range switches logging off.
 */
package com.privotec.publishingsdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.unity.UnityStartupDelegate;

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
public class PublishingSDKAppLoggerTest {
    private ServiceManager mServiceManager;
    private File mLogFile;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 1 on the loopback address has no listener, so every attempt to reach the log server
        // fails.
        mServiceManager = SdkTestSupport.start(activity, SdkTestSupport.psdk("127.0.0.1:1", "", ""), new UnityStartupDelegate());
        mLogFile = new File(activity.getExternalCacheDir(), "ttpsdk/PSDK.log");
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
    }

    private String logText() throws Exception {
        // A missing file reads as empty text, so a check that no line was logged can compare
        // against "".
        return mLogFile.exists() ? new String(Files.readAllBytes(mLogFile.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void linesAtOrUnderTheLevelAreKeptUntilTheLogServerTakesThem() throws Exception {
        // Level 2 keeps levels 1 and 2 and drops level 3.
        mServiceManager.setLogLevel(2);
        mServiceManager.getLogger().log("Comp", "error line", 1);
        mServiceManager.getLogger().log("Comp", "info line", 3);
        mServiceManager.getLogger().log("Comp", "warning line", 2);
        assertTrue(SdkTestSupport.runUntil(() -> {
            try {
                return logText().contains("warning line");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertFalse(logText().contains("info line"));
        // Each line starts with the message and ends with the level name and the component,
        // separated by semicolons.
        assertTrue(logText().startsWith("error line;"));
        assertTrue(logText().endsWith(";Warning;Comp\n"));

        // the log server cannot be reached here: the lines go back to the file, ahead of a later one
        mServiceManager.getAppLifeCycleMgr().onResume();
        mServiceManager.getAppLifeCycleMgr().onPaused();
        mServiceManager.getLogger().log("Comp", "later line", 1);
        assertTrue(SdkTestSupport.runUntil(() -> {
            try {
                return logText().contains("error line") && logText().indexOf("error line") < logText().indexOf("later line");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void anInvalidLevelTurnsTheLogOff() throws Exception {
        // Level 5 is out of range, so the logger drops to level 0 and writes nothing.
        mServiceManager.setLogLevel(5);
        mServiceManager.getLogger().log("Comp", "error line", 1);
        // The pause gives a background writer time to create the file if it were going to.
        Thread.sleep(300);

        assertEquals(0, mServiceManager.getLogger().mLogLevel);
        assertEquals("", logText());
    }
}
