/*
 * Declares event logging, timed events, sessions, attribution reports, configuration updates and
 * lifecycle hooks for analytics back ends. Events carry their fields as a JSONObject.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import java.util.Map;

import org.json.JSONObject;

public interface AnalyticsAgents {

	/**
	 * Services are passed as a bare boolean array, one flag per position.
	 */
	boolean[] getAnalyticsServices();
	void setAnalyticsServices(boolean[] analyticsServices);
	boolean logEvent(String name, JSONObject json, boolean timed);
	boolean logComplexEvent(String name, JSONObject json);
	void syncSendRecords();
	void startNewSession();
	void reportAttributionEvent(Map<String, String> attributionData);
	boolean isFlurrySessionActive();
	String getFlurryAPIKey();
	boolean endTimedEvent(String name, JSONObject json);
	String getCustomerUserId();
	void onConfigurationFetched(Map<String, Object> configurations);
	public void onStop();
	public void onPaused();
	public void onStart();
	public void onResume(AppLifeCycleResumeState state);
	boolean requestEngagement(String engagementName, JSONObject segments);
	
}
