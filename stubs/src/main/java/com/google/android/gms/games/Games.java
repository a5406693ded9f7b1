// Stand-in for Google Play Games (a sign-in service is not rebuilt here): the signed-in player and
// intents for the leaderboard and achievements screens. Scores and achievements are accepted and
// dropped.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Gives leaderboard and achievements screen intents and, once connected, a player always named
 * "Player"; unlike Play Games, submitScore, unlock, reveal and setSteps do nothing.
 */
public final class Games {
    public static final Api API = new Api("Games.API");
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
    public static final PlayersApi Players = new PlayersApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final AchievementsApi Achievements = new AchievementsApi();

    public static final class PlayersApi {
        public Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? new Player("Player") : null;
        }
    }

    public static final class LeaderboardsApi {
        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        }
    }

    public static final class AchievementsApi {
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }

        public void unlock(GoogleApiClient client, String achievementId) {
        }

        public void reveal(GoogleApiClient client, String achievementId) {
        }

        public void setSteps(GoogleApiClient client, String achievementId, int steps) {
        }
    }
}
