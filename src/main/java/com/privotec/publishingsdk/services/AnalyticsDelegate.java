/*
 * Callback that receives the engagement answer for a decision point.
 */
package com.privotec.publishingsdk.services;

import org.json.JSONObject;

public interface AnalyticsDelegate {
    void onRequestEngagementComplete(String decisionPoint, JSONObject engagement);
}
