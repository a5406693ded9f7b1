// Stand-in for the Chartboost SDK's errors.
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
        INTERNAL,
        NO_AD_FOUND,
        ERROR_PLAYING_VIDEO
    }
}
