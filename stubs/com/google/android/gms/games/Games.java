// Stand-in for Google Play games services, in memory in this process: players are the accounts
// their clients signed in with; achievements, leaderboards, saved games, rooms and invitations
// are kept per player; the listeners are called on the main thread, as Play services posts them.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class Games {
    public static final String EXTRA_PLAYER_IDS = "players";
    public static final Snapshots Snapshots = new Snapshots();

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class Players {
        public static String getCurrentPlayerId(GoogleApiClient client) {
            // Here the player id is the account name the client connected with; Play games
            // services uses player ids separate from account names.
            return client.getPlayerId();
        }
    }

    /** Each player's achievements: "steps:ID" counts, "revealed:ID" and "unlocked:ID" flags. */
    public static final class Achievements {
        private static final Map<String, Bundle> sProgress = new HashMap<>();

        private static Bundle of(GoogleApiClient client) {
            return sProgress.computeIfAbsent(client.getPlayerId(), k -> new Bundle());
        }

        /**
         * Steps only add up here, with no cap. Unlike Play games services, reaching an incremental
         * achievement's total never unlocks it.
         */
        public static synchronized void increment(GoogleApiClient client, String id, int numSteps) {
            Bundle b = of(client);
            b.putInt("steps:" + id, b.getInt("steps:" + id) + numSteps);
        }

        public static synchronized void reveal(GoogleApiClient client, String id) {
            of(client).putBoolean("revealed:" + id, true);
        }

        public static synchronized void unlock(GoogleApiClient client, String id) {
            of(client).putBoolean("unlocked:" + id, true);
        }

        /** The achievements screen, carrying what it shows. */
        public static synchronized Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS").putExtra("achievements", new Bundle(of(client)));
        }
    }

    /** Each player's best score on each leaderboard. */
    public static final class Leaderboards {
        private static final Map<String, Bundle> sScores = new HashMap<>();

        private static Bundle of(GoogleApiClient client) {
            return sScores.computeIfAbsent(client.getPlayerId(), k -> new Bundle());
        }

        public static synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Bundle b = of(client);
            // Higher always counts as better here, whereas a Play leaderboard set to
            // lower-is-better keeps the lowest score.
            if (score > b.getLong(leaderboardId, Long.MIN_VALUE))
                b.putLong(leaderboardId, score);
        }

        /** The leaderboards screen, carrying what it shows. */
        public static synchronized Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS").putExtra("scores", new Bundle(of(client)));
        }
    }

    public static final class Invitations {
        /** The inbox screen, carrying the player's pending invitations; it hands one back in Multiplayer.EXTRA_INVITATION. */
        public static Intent getInvitationInboxIntent(GoogleApiClient client) {
            synchronized (RealTimeMultiplayer.class) {
                return new Intent("com.google.android.gms.games.SHOW_INVITATIONS").putParcelableArrayListExtra("invitations",
                    new ArrayList<>(RealTimeMultiplayer.sInvitations.getOrDefault(client.getPlayerId(), new ArrayList<>())));
            }
        }
    }

    /**
     * Rooms: an auto-matched one takes players who asked for the same variant until it is full;
     * one made with invitees waits for them to join. A full room is connected: each participant
     * is told, and messages then go from participant to participant.
     */
    public static final class RealTimeMultiplayer {
        private static class Member {
            final Participant participant;
            final GoogleApiClient client;
            final RoomConfig config;

            Member(Participant participant, GoogleApiClient client, RoomConfig config) {
                this.participant = participant;
                this.client = client;
                this.config = config;
            }

            void status(Consumer<RoomStatusUpdateListener> call) {
                RoomStatusUpdateListener l = config.getRoomStatusUpdateListener();
                if (l != null)
                    post(() -> call.accept(l));
            }
        }

        private static class Lobby {
            final List<Participant> participants = new ArrayList<>();
            final List<Member> members = new ArrayList<>();
            final Room room;
            final int capacity;
            final int variant;
            final boolean autoMatch;

            Lobby(String roomId, int capacity, int variant, boolean autoMatch) {
                room = new Room(roomId, participants);
                this.capacity = capacity;
                this.variant = variant;
                this.autoMatch = autoMatch;
            }

            Member member(GoogleApiClient client) {
                for (Member m : members)
                    if (m.client == client)
                        return m;
                return null;
            }
        }

        private static final Map<String, Lobby> sRooms = new LinkedHashMap<>();
        static final Map<String, List<Invitation>> sInvitations = new HashMap<>();
        private static int sNextId = 1;

        public static synchronized void create(GoogleApiClient client, RoomConfig config) {
            String player = client.getPlayerId();
            Bundle autoMatch = config.getAutoMatchCriteria();
            ArrayList<String> invitees = config.getInvitedPlayerIds();
            Lobby lobby = null;
            if (autoMatch != null && invitees.isEmpty()) {
                for (Lobby l : sRooms.values())
                    if (l.autoMatch && l.variant == config.getVariant() && l.members.size() < l.capacity
                            && l.room.getParticipantId(player) == null)
                        lobby = l;
            }
            if (lobby == null) {
                int seats = 1 + invitees.size() + (autoMatch == null ? 0 : autoMatch.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS));
                lobby = new Lobby("room" + sNextId++, seats, config.getVariant(), autoMatch != null && invitees.isEmpty());
                sRooms.put(lobby.room.getRoomId(), lobby);
            }
            for (String invitee : invitees)
                sInvitations.computeIfAbsent(invitee, k -> new ArrayList<>())
                    .add(new Invitation("invitation" + sNextId++, lobby.room.getRoomId()));
            Room room = lobby.room;
            post(() -> config.getRoomUpdateListener().onRoomCreated(GamesStatusCodes.STATUS_OK, room));
            enter(lobby, client, config);
        }

        public static synchronized void join(GoogleApiClient client, RoomConfig config) {
            Lobby lobby = null;
            List<Invitation> pending = sInvitations.getOrDefault(client.getPlayerId(), new ArrayList<>());
            for (Invitation inv : pending) {
                if (inv.getInvitationId().equals(config.getInvitationId())) {
                    pending.remove(inv);
                    lobby = sRooms.get(inv.getRoomId());
                    break;
                }
            }
            Room room = lobby == null ? null : lobby.room;
            int status = lobby == null ? GamesStatusCodes.STATUS_REAL_TIME_ROOM_NOT_JOINED : GamesStatusCodes.STATUS_OK;
            post(() -> config.getRoomUpdateListener().onJoinedRoom(status, room));
            if (lobby != null)
                enter(lobby, client, config);
        }

        private static void enter(Lobby lobby, GoogleApiClient client, RoomConfig config) {
            Participant p = new Participant("participant" + sNextId++, client.getPlayerId());
            synchronized (lobby.participants) {
                lobby.participants.add(p);
            }
            lobby.members.add(new Member(p, client, config));
            if (lobby.members.size() < lobby.capacity)
                return;
            for (Member m : lobby.members) {
                List<String> peers = new ArrayList<>();
                for (Member o : lobby.members)
                    if (o != m)
                        peers.add(o.participant.getParticipantId());
                m.status(l -> l.onConnectedToRoom(lobby.room));
                m.status(l -> l.onPeersConnected(lobby.room, peers));
                post(() -> m.config.getRoomUpdateListener().onRoomConnected(GamesStatusCodes.STATUS_OK, lobby.room));
            }
        }

        /** Takes the member out of its room; the others are told that it left. */
        private static void drop(Lobby lobby, Member gone) {
            lobby.members.remove(gone);
            synchronized (lobby.participants) {
                lobby.participants.remove(gone.participant);
            }
            gone.participant.setStatus(Participant.STATUS_LEFT);
            for (Member m : lobby.members)
                m.status(l -> l.onPeerLeft(lobby.room, Collections.singletonList(gone.participant.getParticipantId())));
            if (lobby.members.isEmpty())
                sRooms.remove(lobby.room.getRoomId());
        }

        public static synchronized void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
            client.getPlayerId(); // refused when signed out
            Lobby lobby = sRooms.get(roomId);
            Member m = lobby == null ? null : lobby.member(client);
            if (m != null)
                drop(lobby, m);
            post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
        }

        /** The client signed out: it is disconnected from each room it was in. */
        public static synchronized void disconnected(GoogleApiClient client) {
            for (Lobby lobby : new ArrayList<>(sRooms.values())) {
                Member m = lobby.member(client);
                if (m != null) {
                    drop(lobby, m);
                    m.status(l -> l.onDisconnectedFromRoom(lobby.room));
                }
            }
        }

        /** Hands a copy of the bytes to the recipient's listener; -1 when either is not in the room. */
        public static synchronized int sendReliableMessage(GoogleApiClient client, Object callback, byte[] messageData,
                String roomId, String recipientParticipantId) {
            Lobby lobby = sRooms.get(roomId);
            Member from = lobby == null ? null : lobby.member(client);
            if (from == null)
                return -1;
            RealTimeMessage message = new RealTimeMessage(messageData);
            for (Member to : lobby.members) {
                if (to.participant.getParticipantId().equals(recipientParticipantId)) {
                    post(() -> to.config.getMessageReceivedListener().onRealTimeMessageReceived(message));
                    return sNextId++;
                }
            }
            return -1;
        }

        public static Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
            client.getPlayerId(); // refused when signed out
            return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM")
                .putExtra("room_id", room.getRoomId()).putExtra("min_participants", minParticipantsToStart);
        }

        public static Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
            client.getPlayerId(); // refused when signed out
            return new Intent("com.google.android.gms.games.SHOW_SELECT_OPPONENTS")
                .putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
        }
    }
}
