/*
 * Callbacks from a social game service: leaderboard and achievement screens opening and closing
 * with a success flag, connection, connect dialog and failure reason.
 */
package com.privotec.publishingsdk.services;

public interface SocialGameDelegate {
	
	public void leaderboardWillShow();
	public void leaderboardDidClose(boolean success);
	public void achievementsWillShow();
	public void achievementsDidClose(boolean success);
	public void socialServiceConnected();
	public void connectDialogWillShow();
	public void connectDialogDidClose();
	public void connectionFailed(String reason);
}
