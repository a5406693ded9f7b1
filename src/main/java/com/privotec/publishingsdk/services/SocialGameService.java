/*
 * Connection, leaderboard and achievement operations for a social game service. Screens it
 * launches return through onActivityResult, which tells them apart by the request codes declared
 * here.
 */
package com.privotec.publishingsdk.services;

import android.content.Intent;

public interface SocialGameService { 
	
	/**
	 * Distinct request codes to compare against the requestCode passed to onActivityResult.
	 */
	public final static int REQUEST_RESOLVE_ERROR		= 1661;
	public final static int GOOGLE_SERVICE_SHOW_LEADER	= 1662;
	public final static int GOOGLE_SERVICE_SHOW_ACHIEVEMENT	= 1663;
	
	public void connect(); 
	public boolean isConnected();
	public void fullConnect();
	public void disConnect();
	public void onActivityResult(int requestCode, int responseCode, Intent intent);

	// Leaderboards
	public boolean showLeaderboards(String label);
	public boolean submitScore(String label, int score);
	
	// Achievements
	public String getUserName();
	public boolean showAchievements();
	public boolean unlockAchievement(String id);
	public boolean revealAchievement(String id);
	public boolean submitAchievements(String id, int steps);
}
