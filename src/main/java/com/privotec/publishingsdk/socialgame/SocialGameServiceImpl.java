/*
 * Wraps one GoogleApiClient for the Games API and serves as its connection callbacks. connect and
 * fullConnect differ only in mFullConnect, which onConnectionFailed reads to decide whether to
 * start the sign-in resolution. The resolution's outcome, and the closing of the leaderboard and
 * achievement screens, reach handleActivityResult in one of two ways: through a life-cycle
 * delegate registered in the constructor, or through a direct onActivityResult call. Every show,
 * submit, unlock and reveal method returns false and does nothing unless the client is connected
 * and, where a label is given, that label maps to an id. Each outcome is told to the
 * SocialGameDelegate.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;

import java.util.Map;

/**
 * Leaderboards and achievements on Google Play Games. connect signs in silently; fullConnect also
 * shows the sign-in dialog when needed. The games service's screens come back through the game's
 * onActivityResult. Labels are mapped to the ids of the socialGame section.
 */
public class SocialGameServiceImpl implements SocialGameService, ConfigurationFetcherDelegate,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = SocialGameServiceImpl.class.getSimpleName();

    private SocialGameDelegate mDelegate;
    /**
     * Label to id; the values may be any object, and their toString is used as the id.
     */
    private Map<String, Object> mLeaderboardsIds;
    private Map<String, Object> mAchievementsIds;
    private Activity mActivity;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set by the last connect call; reconnects from onConnectionSuspended or after a sign-in keep
     * its value.
     */
    private boolean mFullConnect;

    /**
     * Builds the client but does not connect it; connecting waits for connect, fullConnect or a
     * fetched configuration.
     */
    private SocialGameServiceImpl(SocialGameDelegate delegate, Map<String, Object> leaderboardsIds, Map<String, Object> achievementsIds, Activity activity) {
        mDelegate = delegate;
        mLeaderboardsIds = leaderboardsIds;
        mAchievementsIds = achievementsIds;
        mActivity = activity;
        mGoogleApiClient = new GoogleApiClient.Builder(activity, this, this).addApi(Games.API).build();
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Its boolean tells the life-cycle manager whether the request code belonged to
                // this service.
                return SocialGameServiceImpl.this.handleActivityResult(requestCode, resultCode);
            }
        });
    }

    /** A returning player is signed in silently at the start of each session. */
    @Override
    public void onConfigurationFetched(boolean succeed) {
        // Always a silent connect, so no dialog appears without the game asking.
        if (!isConnected()) {
            connect();
        }
    }

    @Override
    public void connect() {
        // Set before connecting, so a failure callback reads the mode of this attempt.
        mFullConnect = false;
        mGoogleApiClient.connect();
    }

    @Override
    public void fullConnect() {
        mFullConnect = true;
        mGoogleApiClient.connect();
    }

    @Override
    public boolean isConnected() {
        return mGoogleApiClient.isConnected();
    }

    @Override
    public void disConnect() {
        mGoogleApiClient.disconnect();
    }

    @Override
    public String getUserName() {
        // Null when disconnected or when no current player is returned.
        Player player = isConnected() ? Games.Players.getCurrentPlayer(mGoogleApiClient) : null;
        return (player != null) ? player.getDisplayName() : null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mDelegate.socialServiceConnected();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects with the same mode as the last attempt.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The dialog is tried only for a full connect whose failure offers a resolution; any other
        // failure is reported at once.
        if (mFullConnect && result.hasResolution()) {
            try {
                mDelegate.connectDialogWillShow();
                result.startResolutionForResult(mActivity, REQUEST_RESOLVE_ERROR);
                // No failure is reported now; the dialog's result arrives later through
                // handleActivityResult.
                return;
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "failed to show the sign-in dialog - " + e.getMessage());
                // The dialog never opened, so its close is reported before falling through to the
                // failure with the error code.
                mDelegate.connectDialogDidClose();
            }
        }
        mDelegate.connectionFailed("connection failed, error " + result.getErrorCode());
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // The handled flag is dropped here.
        handleActivityResult(requestCode, responseCode);
    }

    private boolean handleActivityResult(int requestCode, int resultCode) {
        // For a sign-in result, RESULT_OK reconnects, and mFullConnect is still true. Any other
        // result is reported as a failure; for example, RESULT_CANCELED gives "sign-in was not
        // completed, result 0".
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mDelegate.connectDialogDidClose();
            if (resultCode == Activity.RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                mDelegate.connectionFailed("sign-in was not completed, result " + resultCode);
            }
            return true;
        }
        // The screens close with RESULT_CANCELED when the player leaves them.
        boolean success = (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED);
        if (requestCode == GOOGLE_SERVICE_SHOW_LEADER) {
            mDelegate.leaderboardDidClose(success);
            return true;
        }
        if (requestCode == GOOGLE_SERVICE_SHOW_ACHIEVEMENT) {
            mDelegate.achievementsDidClose(success);
            return true;
        }
        // Codes this service does not own are left to other handlers.
        return false;
    }

    private static String idFor(Map<String, Object> ids, String label) {
        // A null map or label gives null; for example, {"best": 12345} with label "best" gives the
        // id "12345".
        Object id = (ids != null && label != null) ? ids.get(label) : null;
        return (id != null) ? id.toString() : null;
    }

    @Override
    public boolean showLeaderboards(String label) {
        String id = idFor(mLeaderboardsIds, label);
        if (!isConnected() || id == null) {
            return false;
        }
        mDelegate.leaderboardWillShow();
        // The delegate hears will-show before the screen is started; the matching close comes back
        // with GOOGLE_SERVICE_SHOW_LEADER.
        mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, id), GOOGLE_SERVICE_SHOW_LEADER);
        return true;
    }

    @Override
    public boolean submitScore(String label, int score) {
        String id = idFor(mLeaderboardsIds, label);
        if (!isConnected() || id == null) {
            return false;
        }
        Games.Leaderboards.submitScore(mGoogleApiClient, id, score);
        // True means only that the call was made; no result of the submit is awaited.
        return true;
    }

    @Override
    public boolean showAchievements() {
        if (!isConnected()) {
            return false;
        }
        mDelegate.achievementsWillShow();
        mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), GOOGLE_SERVICE_SHOW_ACHIEVEMENT);
        return true;
    }

    @Override
    public boolean unlockAchievement(String label) {
        String id = idFor(mAchievementsIds, label);
        if (!isConnected() || id == null) {
            return false;
        }
        Games.Achievements.unlock(mGoogleApiClient, id);
        return true;
    }

    @Override
    public boolean revealAchievement(String label) {
        String id = idFor(mAchievementsIds, label);
        if (!isConnected() || id == null) {
            return false;
        }
        Games.Achievements.reveal(mGoogleApiClient, id);
        return true;
    }

    @Override
    public boolean submitAchievements(String label, int steps) {
        String id = idFor(mAchievementsIds, label);
        if (!isConnected() || id == null) {
            return false;
        }
        // The steps are passed to setSteps as given, without adding them to a stored count here.
        Games.Achievements.setSteps(mGoogleApiClient, id, steps);
        return true;
    }
}
