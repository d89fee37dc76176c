/*
 * Stand-in for Google's game services RoomConfig: what a room is created or joined with.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Holds a room's listeners, invited player ids, invitation to accept and automatch criteria; each
 * getter reads the field from the builder that made it.
 */
public class RoomConfig {
    private static final String MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
    private static final String MAX_AUTOMATCH_PLAYERS = "max_automatch_players";

    private final Builder mBuilder;

    private RoomConfig(Builder builder) {
        mBuilder = builder;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    /**
     * The exclusive bit mask is ignored here, so the bundle holds only the two player counts,
     * while the real library stores the mask in it as well.
     */
    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
        criteria.putInt(MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
        return criteria;
    }

    public RoomUpdateListener getRoomUpdateListener() {
        return mBuilder.mRoomUpdateListener;
    }

    public RoomStatusUpdateListener getRoomStatusUpdateListener() {
        return mBuilder.mRoomStatusUpdateListener;
    }

    public RealTimeMessageReceivedListener getMessageReceivedListener() {
        return mBuilder.mMessageReceivedListener;
    }

    public ArrayList<String> getInvitedPlayerIds() {
        return mBuilder.mInvitedPlayerIds;
    }

    public String getInvitationId() {
        return mBuilder.mInvitationId;
    }

    /** How many automatched opponents the room asks for, 0 without automatch criteria. */
    public int getMaxAutoMatchPlayers() {
        return mBuilder.mAutoMatchCriteria == null ? 0 : mBuilder.mAutoMatchCriteria.getInt(MAX_AUTOMATCH_PLAYERS);
    }

    public static class Builder {
        private final RoomUpdateListener mRoomUpdateListener;
        private RoomStatusUpdateListener mRoomStatusUpdateListener;
        private RealTimeMessageReceivedListener mMessageReceivedListener;
        private final ArrayList<String> mInvitedPlayerIds = new ArrayList<String>();
        private String mInvitationId;
        private Bundle mAutoMatchCriteria;

        private Builder(RoomUpdateListener listener) {
            mRoomUpdateListener = listener;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            mRoomStatusUpdateListener = listener;
            return this;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            mMessageReceivedListener = listener;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            mInvitedPlayerIds.addAll(playerIds);
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            mInvitationId = invitationId;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            mAutoMatchCriteria = criteria;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
