/*
 * Stand-in for Google's game services GamesClient, which can't be had here. Each client signs in
 * as its own local player, numbered in the order clients are made in the process, so that two
 * activities in one process are two players. Achievements and scores are kept for the player and
 * logged. Rooms, invitations and real-time messages live in the process. Every callback is posted
 * to the main thread, never called inside the call that caused it.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GamesClient {
    public static final int STATUS_OK = 0;
    public static final String EXTRA_INVITATION = "invitation";
    private static final int STATUS_REAL_TIME_ROOM_NOT_JOINED = 7004;
    private static final String TAG = "GamesClient";

    private static int sPlayerCount = 0;
    private static int sRoomCount = 0;
    private static final Map<String, GamesClient> sPlayers = new HashMap<String, GamesClient>();
    private static final Map<String, Room> sRooms = new HashMap<String, Room>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPlayerId;
    private final Player mPlayer;
    private boolean mConnected = false;
    private OnInvitationReceivedListener mInvitationListener;
    private final Set<String> mUnlockedAchievements = new HashSet<String>();
    private final Map<String, Integer> mAchievementSteps = new HashMap<String, Integer>();
    private final Map<String, Long> mScores = new HashMap<String, Long>();
    private int mLastToken = 0;

    /**
     * The library builds its client through GamesClient.Builder and signs in with connect; here a
     * public constructor makes a new local player at once, and isConnected stays false until
     * setConnected is called.
     */
    public GamesClient() {
        sPlayerCount++;
        mPlayerId = "player" + sPlayerCount;
        mPlayer = new Player("Player " + sPlayerCount);
        sPlayers.put(mPlayerId, this);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Called by the sign-in stand-in as the player signs in and out. */
    public void setConnected(boolean connected) {
        mConnected = connected;
    }

    public Player getCurrentPlayer() {
        return mPlayer;
    }

    public String getCurrentPlayerId() {
        return mPlayerId;
    }

    public void registerInvitationListener(OnInvitationReceivedListener listener) {
        mInvitationListener = listener;
    }

    /*
     * The screens the game-services app would show. Whoever plays one answers through
     * onActivityResult.
     */
    public Intent getSelectPlayersIntent(int minPlayers, int maxPlayers) {
        // minPlayers and maxPlayers are ignored here, whereas the library's intent carries them to
        // the player picker.
        return new Intent("com.google.android.gms.games.SHOW_SELECT_PLAYERS");
    }

    public Intent getInvitationInboxIntent() {
        return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
    }

    public Intent getAchievementsIntent() {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    public Intent getAllLeaderboardsIntent() {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    public Intent getRealTimeWaitingRoomIntent(Room room, int minParticipantsToStart) {
        // The room and minParticipantsToStart are ignored here, whereas the library's waiting-room
        // intent carries both.
        return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM");
    }

    public void unlockAchievement(String id) {
        mUnlockedAchievements.add(id);
        Log.i(TAG, mPlayerId + " unlockAchievement " + id);
    }

    public void incrementAchievement(String id, int numSteps) {
        Integer steps = mAchievementSteps.get(id);
        int total = (steps == null ? 0 : steps) + numSteps;
        mAchievementSteps.put(id, total);
        Log.i(TAG, mPlayerId + " incrementAchievement " + id + " " + numSteps + " (" + total + ")");
    }

    public void submitScore(String leaderboardId, long score) {
        Long best = mScores.get(leaderboardId);
        if (best == null || score > best) {
            mScores.put(leaderboardId, score);
        }
        Log.i(TAG, mPlayerId + " submitScore " + leaderboardId + " " + score);
    }

    /*
     * ROOMS
     */

    public void createRoom(RoomConfig config) {
        // Automatch pairs only with rooms made by clients in this process. It takes the first room
        // found with a free automatch slot that this player is not already in.
        if (config.getMaxAutoMatchPlayers() > 0) {
            // Join a room where another player waits for automatch.
            for (final Room room : sRooms.values()) {
                if (room.autoMatchSlots > 0 && room.getParticipantId(mPlayerId) == null) {
                    room.autoMatchSlots--;
                    Participant me = join(room, config, new Participant(nextParticipantId(room), this, Participant.STATUS_JOINED));
                    post(config.getRoomUpdateListener(), room, true);
                    announceJoined(room, me);
                    return;
                }
            }
        }
        final Room room = new Room("room" + (++sRoomCount));
        sRooms.put(room.getRoomId(), room);
        room.autoMatchSlots = config.getMaxAutoMatchPlayers();
        final Participant me = join(room, config, new Participant(nextParticipantId(room), this, Participant.STATUS_JOINED));
        for (String playerId : config.getInvitedPlayerIds()) {
            GamesClient invitee = sPlayers.get(playerId);
            if (invitee == null) {
                continue;
            }
            Participant invited = new Participant(nextParticipantId(room), invitee, Participant.STATUS_INVITED);
            room.getParticipants().add(invited);
            final OnInvitationReceivedListener listener = invitee.mInvitationListener;
            if (listener != null) {
                final Invitation invitation = new Invitation(room.getRoomId() + "/" + invited.getParticipantId(), me);
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onInvitationReceived(invitation);
                    }
                });
            }
        }
        post(config.getRoomUpdateListener(), room, true);
    }

    public void joinRoom(RoomConfig config) {
        String[] invitation = config.getInvitationId() == null ? new String[0] : config.getInvitationId().split("/");
        final Room room = invitation.length == 2 ? sRooms.get(invitation[0]) : null;
        Participant me = null;
        if (room != null) {
            for (Participant p : room.getParticipants()) {
                if (p.getParticipantId().equals(invitation[1]) && p.getClient() == this && p.getStatus() == Participant.STATUS_INVITED) {
                    me = p;
                }
            }
        }
        if (me == null) {
            final RoomUpdateListener listener = config.getRoomUpdateListener();
            mHandler.post(new Runnable() {
                public void run() {
                    listener.onJoinedRoom(STATUS_REAL_TIME_ROOM_NOT_JOINED, null);
                }
            });
            return;
        }
        me.setStatus(Participant.STATUS_JOINED);
        join(room, config, me);
        post(config.getRoomUpdateListener(), room, false);
        announceJoined(room, me);
    }

    public void leaveRoom(final RoomUpdateListener listener, final String roomId) {
        final Room room = sRooms.get(roomId);
        if (room != null) {
            final List<String> left = Collections.singletonList(room.getParticipantId(mPlayerId));
            boolean anyoneLeft = false;
            for (final Participant p : room.getParticipants()) {
                if (p.getParticipantId().equals(left.get(0))) {
                    p.setStatus(Participant.STATUS_LEFT);
                } else if (p.getStatus() == Participant.STATUS_JOINED) {
                    anyoneLeft = true;
                    if (p.roomStatusUpdateListener != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                p.roomStatusUpdateListener.onPeerLeft(room, left);
                                p.roomStatusUpdateListener.onPeersDisconnected(room, left);
                            }
                        });
                    }
                }
            }
            if (!anyoneLeft) {
                sRooms.remove(roomId);
            }
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onLeftRoom(STATUS_OK, roomId);
            }
        });
    }

    public int sendReliableRealTimeMessage(final RealTimeReliableMessageSentListener listener, byte[] messageData, String roomId, final String recipientParticipantId) {
        final int token = ++mLastToken;
        deliver(messageData, roomId, recipientParticipantId);
        if (listener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    listener.onRealTimeMessageSent(STATUS_OK, token, recipientParticipantId);
                }
            });
        }
        return token;
    }

    public int sendUnreliableRealTimeMessage(byte[] messageData, String roomId, String recipientParticipantId) {
        deliver(messageData, roomId, recipientParticipantId);
        return STATUS_OK;
    }

    private void deliver(byte[] messageData, String roomId, String recipientParticipantId) {
        Room room = sRooms.get(roomId);
        if (room == null) {
            return;
        }
        final RealTimeMessage message = new RealTimeMessage(room.getParticipantId(mPlayerId), messageData.clone());
        for (final Participant p : room.getParticipants()) {
            if (p.getParticipantId().equals(recipientParticipantId) && p.getStatus() == Participant.STATUS_JOINED && p.messageReceivedListener != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        p.messageReceivedListener.onRealTimeMessageReceived(message);
                    }
                });
            }
        }
    }

    private static String nextParticipantId(Room room) {
        return "p_" + (room.getParticipants().size() + 1);
    }

    private static Participant join(Room room, RoomConfig config, Participant participant) {
        participant.roomUpdateListener = config.getRoomUpdateListener();
        participant.roomStatusUpdateListener = config.getRoomStatusUpdateListener();
        participant.messageReceivedListener = config.getMessageReceivedListener();
        if (!room.getParticipants().contains(participant)) {
            room.getParticipants().add(participant);
        }
        return participant;
    }

    /** Answers onRoomCreated or onJoinedRoom. */
    private void post(final RoomUpdateListener listener, final Room room, final boolean created) {
        mHandler.post(new Runnable() {
            public void run() {
                if (created) {
                    listener.onRoomCreated(STATUS_OK, room);
                } else {
                    listener.onJoinedRoom(STATUS_OK, room);
                }
            }
        });
    }

    /** Tells the others that a participant joined, then connects the room once all have. */
    private void announceJoined(final Room room, Participant joined) {
        final List<String> ids = Collections.singletonList(joined.getParticipantId());
        boolean ready = room.autoMatchSlots == 0;
        for (final Participant p : room.getParticipants()) {
            if (p.getStatus() == Participant.STATUS_INVITED) {
                ready = false;
            } else if (p != joined && p.getStatus() == Participant.STATUS_JOINED && p.roomStatusUpdateListener != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        p.roomStatusUpdateListener.onPeerJoined(room, ids);
                    }
                });
            }
        }
        if (!ready) {
            return;
        }
        for (final Participant p : room.getParticipants()) {
            if (p.getStatus() == Participant.STATUS_JOINED) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (p.roomStatusUpdateListener != null) {
                            p.roomStatusUpdateListener.onConnectedToRoom(room);
                        }
                        p.roomUpdateListener.onRoomConnected(STATUS_OK, room);
                    }
                });
            }
        }
    }
}
