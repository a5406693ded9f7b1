// Stand-in for the Fyber SDK's logger.
package com.fyber.utils;

public class FyberLogger {
    public static boolean enableLogging(boolean enable) {
        return enable;
    }
}
