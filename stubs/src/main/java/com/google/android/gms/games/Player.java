// Stand-in for Google Play Games' player.
package com.google.android.gms.games;

public class Player {
    private final String mDisplayName;

    Player(String displayName) {
        mDisplayName = displayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
