/*
 * Stand-in for Google's game services result codes: the code a waiting room answers with when the
 * player leaves the room.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_LEFT_ROOM = 10005;
}
