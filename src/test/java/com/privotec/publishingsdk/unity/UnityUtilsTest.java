/*
 * Checks that Unity messages sent before a listener game object registers are held, then delivered
 * in send order, ahead of later ones, once it does.
 */
package com.privotec.publishingsdk.unity;

import static org.junit.Assert.assertEquals;

import com.privotec.publishingsdk.core.SdkTestSupport;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityUtilsTest {

    /**
     * Runs both before and after each test so queued messages and the listener don't carry over.
     */
    @Before
    @After
    public void reset() throws Exception {
        SdkTestSupport.reset();
    }

    @Test
    public void messagesWaitForTheListenerAndArriveInOrder() {
        UnityUtils.psdkUnitySendMessage("First", "1");
        UnityUtils.psdkUnitySendMessage("Second", "2");
        assertEquals(0, SdkTestSupport.unityMessages().size());

        UnityUtils.registerPsdkEventSystemGameObjectListener("Listener");
        UnityUtils.psdkUnitySendMessage("Third", "3");

        assertEquals(Arrays.asList("First", "Second", "Third"), SdkTestSupport.unityMessages());
    }
}
