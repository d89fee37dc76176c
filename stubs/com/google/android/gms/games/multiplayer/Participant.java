/*
 * Stand-in for Google's game services Participant: one player's place in a room of the in-process
 * stand-in, with the listeners its client gave when it created or joined the room.
 */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

public class Participant {
    public static final int STATUS_INVITED = 1;
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;

    private final String mParticipantId;
    private final GamesClient mClient;
    private int mStatus;
    public RoomUpdateListener roomUpdateListener;
    public RoomStatusUpdateListener roomStatusUpdateListener;
    public RealTimeMessageReceivedListener messageReceivedListener;

    public Participant(String participantId, GamesClient client, int status) {
        mParticipantId = participantId;
        mClient = client;
        mStatus = status;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public String getDisplayName() {
        return mClient.getCurrentPlayer().getDisplayName();
    }

    public int getStatus() {
        return mStatus;
    }

    public GamesClient getClient() {
        return mClient;
    }

    public void setStatus(int status) {
        mStatus = status;
    }
}
