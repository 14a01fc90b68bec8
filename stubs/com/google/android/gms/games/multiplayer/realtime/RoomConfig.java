// Stand-in for Google Play games services (real-time multiplayer): what a room is made or joined with.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

public class RoomConfig {
    private final Builder mBuilder;

    /**
     * Keeps the builder, so setter calls after build() still change this config; the library's
     * built config copies the values instead.
     */
    private RoomConfig(Builder builder) {
        mBuilder = builder;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle b = new Bundle();
        b.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
        b.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
        b.putLong("exclusive_bit_mask", exclusiveBitMask);
        return b;
    }

    public RoomUpdateListener getRoomUpdateListener() {
        return mBuilder.mRoomUpdateListener;
    }

    public RoomStatusUpdateListener getRoomStatusUpdateListener() {
        return mBuilder.mStatusListener;
    }

    public RealTimeMessageReceivedListener getMessageReceivedListener() {
        return mBuilder.mMessageListener;
    }

    public Bundle getAutoMatchCriteria() {
        return mBuilder.mAutoMatchCriteria;
    }

    public ArrayList<String> getInvitedPlayerIds() {
        return mBuilder.mInvitees;
    }

    public String getInvitationId() {
        return mBuilder.mInvitationId;
    }

    public int getVariant() {
        return mBuilder.mVariant;
    }

    public static class Builder {
        private final RoomUpdateListener mRoomUpdateListener;
        private RoomStatusUpdateListener mStatusListener;
        private RealTimeMessageReceivedListener mMessageListener;
        private Bundle mAutoMatchCriteria;
        private final ArrayList<String> mInvitees = new ArrayList<>();
        private String mInvitationId;
        /**
         * Stays 0 unless setVariant is called, while the library's builder starts at its default
         * variant, -1.
         */
        private int mVariant;

        private Builder(RoomUpdateListener listener) {
            mRoomUpdateListener = listener;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            mMessageListener = listener;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            mStatusListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            mAutoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            mInvitees.addAll(playerIds);
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            mInvitationId = invitationId;
            return this;
        }

        public Builder setVariant(int variant) {
            mVariant = variant;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
