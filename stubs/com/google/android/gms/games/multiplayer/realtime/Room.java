/*
 * Stand-in for Google's game services Room: a room of the in-process stand-in. Its participant
 * list is live, so statuses read later are current.
 */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room {
    private final String mRoomId;
    private final ArrayList<Participant> mParticipants = new ArrayList<Participant>();
    /** Places still open for automatched players. */
    public int autoMatchSlots;

    public Room(String roomId) {
        mRoomId = roomId;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public ArrayList<Participant> getParticipants() {
        return mParticipants;
    }

    public String getParticipantId(String playerId) {
        for (Participant p : mParticipants) {
            if (p.getClient().getCurrentPlayerId().equals(playerId)) {
                return p.getParticipantId();
            }
        }
        return null;
    }

    public int getParticipantStatus(String participantId) {
        for (Participant p : mParticipants) {
            if (p.getParticipantId().equals(participantId)) {
                return p.getStatus();
            }
        }
        return -1;
    }
}
