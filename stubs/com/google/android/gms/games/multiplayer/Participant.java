// Stand-in for Google Play games services (multiplayer): a player's place in a room.
package com.google.android.gms.games.multiplayer;

public class Participant {
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;

    private final String mParticipantId;
    private final String mPlayerId;
    private int mStatus = STATUS_JOINED;

    public Participant(String participantId, String playerId) {
        mParticipantId = participantId;
        mPlayerId = playerId;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * Here only status JOINED counts, while the library reports room connection apart from status.
     */
    public boolean isConnectedToRoom() {
        return mStatus == STATUS_JOINED;
    }
}
