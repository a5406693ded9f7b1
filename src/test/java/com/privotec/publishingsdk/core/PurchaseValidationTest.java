/*
 * Checks how the purchase-validation service answers under different configurations. Each test
 * starts the SDK through SdkTestSupport.start with a psdk.json whose store may be swapped, then
 * calls validateReceiptAndReport. Answers land in mAnswers through mDelegate or, with the Unity
 * delegate, arrive as messages to the Unity sync delegate. A local HTTP server answers the
 * configuration fetch, and reset clears the static SDK state before, after and between starts
 * within a test.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotec.publishingsdk.services.PurchaseValidationDelegate;
import com.privotec.publishingsdk.unity.UnityPurchaseValidationDelegate;
import com.privotec.publishingsdk.unity.UnityStartupDelegate;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseValidationTest {
    private Activity mActivity;
    private HttpServer mServer;
    private final List<String> mAnswers = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Records each answer as "price,currency,productId,status"; the list is a test field that
     * reset leaves alone, so answers from several starts collect in call order.
     */
    private final PurchaseValidationDelegate mDelegate = (price, currency, productId, status) ->
            mAnswers.add(price + "," + currency + "," + productId + "," + status);

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mServer = SdkTestSupport.serve("/remote-config/v4/", "{}");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        SdkTestSupport.reset();
    }

    private ServiceManager start(String store, String section) throws Exception {
        // Replaces every quoted "google" in the JSON, which psdk uses as the store value, so
        // passing "amazon" makes the store amazon.
        String json = SdkTestSupport.psdk(SdkTestSupport.domain(mServer), "", section).replace("\"google\"", "\"" + store + "\"");
        // Unlike startAsGame, no resume or appIsReady follows, and no Unity sync delegate is
        // installed here.
        return SdkTestSupport.start(mActivity, json, new UnityStartupDelegate());
    }

    @Test
    public void unreachableReceiptServerAnswersTheConfiguredFailureResponseToUnity() throws Exception {
        final List<String> unity = Collections.synchronizedList(new ArrayList<String>());
        // Collects each message to Unity as "method message"; the test later splits it at the
        // first space.
        ServiceManager.setUnitySyncDelegate((method, message) -> unity.add(method + " " + message));
        ServiceManager serviceManager = start("google", ",\"purchaseValidation\":{\"responseInCaseServerFailure\":true}");

        serviceManager.getPurchaseValidationService().validateReceiptAndReport(new UnityPurchaseValidationDelegate(), "token", "0.99", "USD", "coins");

        assertTrue(SdkTestSupport.runUntil(() -> !unity.isEmpty(), 10000));
        String[] answer = unity.get(0).split(" ", 2);
        assertEquals("OnValidateResponse", answer[0]);
        JSONObject json = new JSONObject(answer[1]);
        assertEquals("coins", json.getString("productId"));
        // responseInCaseServerFailure is true, and the reported valid flag is expected to match
        // it.
        assertTrue(json.getBoolean("valid"));
    }

    @Test
    public void eachRuleAnswersAtOnce() throws Exception {
        // Service inactive with responseInCaseServiceNotActive false; the null price is expected
        // to come back as N/A.
        ServiceManager serviceManager = start("google", ",\"purchaseValidation\":{\"active\":false,\"responseInCaseServiceNotActive\":false}");
        serviceManager.getPurchaseValidationService().validateReceiptAndReport(mDelegate, "token", null, "USD", "coins");
        SdkTestSupport.reset();

        // Amazon store: both calls are expected to answer false, and the empty productId passes
        // through as empty.
        serviceManager = start("amazon", "");
        serviceManager.getPurchaseValidationService().validateReceiptAndReport(mDelegate, "token", "1", "USD", "coins");
        serviceManager.getPurchaseValidationService().validateReceiptAndReport(mDelegate, "token", "1", "USD", "");
        SdkTestSupport.reset();

        serviceManager = start("google", "");
        // A null productId is expected to come back as N/A, and an empty token to give false.
        serviceManager.getPurchaseValidationService().validateReceiptAndReport(mDelegate, "token", "1", "USD", null);
        serviceManager.getPurchaseValidationService().validateReceiptAndReport(mDelegate, "", "1", "USD", "coins");

        // No waiting before these checks: every answer is expected to have reached mDelegate
        // during its own call.
        assertEquals("N/A,USD,coins,false", mAnswers.get(0));
        assertEquals("1,USD,coins,false", mAnswers.get(1));
        assertEquals("1,USD,,false", mAnswers.get(2));
        assertEquals("1,USD,N/A,false", mAnswers.get(3));
        assertEquals("1,USD,coins,false", mAnswers.get(4));
    }

    @Test
    public void fetchedActiveFlagTurnsTheServiceOff() throws Exception {
        mServer.stop(0);
        // Replaces the setUp server so the fetched configuration turns purchase validation off.
        mServer = SdkTestSupport.serve("/remote-config/v4/", "{\"purchaseValidation\":{\"active\":false}}");
        ServiceManager serviceManager = start("google", "");
        final AtomicBoolean fetched = new AtomicBoolean();
        // The delegate is added after start, so it only sees the fetch that the onResume below
        // triggers; runUntil then waits until that fetch succeeds.
        serviceManager.getConfigurationFetcher().addConfigurationFetcherDelegate(succeed -> fetched.set(succeed));
        serviceManager.getAppLifeCycleMgr().onResume();
        assertTrue(SdkTestSupport.runUntil(fetched::get, 10000));

        serviceManager.getPurchaseValidationService().validateReceiptAndReport(mDelegate, "token", "1", "USD", "coins");
        // The fetched inactive flag gives true here, whereas the locally configured inactive case
        // above, with responseInCaseServiceNotActive false, gave false.
        assertEquals("1,USD,coins,true", mAnswers.get(0));
    }
}
