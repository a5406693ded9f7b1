package com.privotec.publishingsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privotec.publishingsdk.core.ServiceManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game under Robolectric: `mvn -q test -Dtest=ExampleGameRun`. It serves the
 * remote configuration that psdk.json points at, starts the game, runs the main looper until the
 * SDK is ready and prints what reached Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void run() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/remote-config/v4/", exchange -> {
            byte[] body = "{\"externalConfiguration\":{\"buyMePopupEnabled\":true},\"global\":{\"logLevel\":2}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Robolectric.buildActivity(ExampleGameActivity.class).setup();
            runUntilUnityGets("OnPSDKReady", "OnConfigurationLoaded", "OnValidateResponse");

            ServiceManager serviceManager = ServiceManager.instance();
            System.out.println("buy-me popup enabled (fetched): " + serviceManager.getExtConfiguration().isBuyMePopupEnabled());
            System.out.println("rate-me popup enabled (psdk.json): " + serviceManager.getExtConfiguration().isRateMePopupEnabled());
        } finally {
            server.stop(0);
        }
        System.out.println("Reached Unity:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("  " + item.msg);
        }
    }

    private static void runUntilUnityGets(String... methods) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !unityGotAll(methods)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static boolean unityGotAll(String... methods) {
        for (String method : methods) {
            boolean found = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
                found |= item.msg.contains("." + method + "(");
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
