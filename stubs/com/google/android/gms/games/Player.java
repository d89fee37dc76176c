/*
 * Stand-in for Google's game services Player: the local player that a GamesClient signs in as.
 */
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
