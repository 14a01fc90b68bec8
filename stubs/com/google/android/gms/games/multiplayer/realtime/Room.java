// Stand-in for Google Play games services (real-time multiplayer): a room and its participants.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public class Room {
    private final String mRoomId;
    private final List<Participant> mParticipants;

    /** participants: the room's live list, kept by the service. */
    public Room(String roomId, List<Participant> participants) {
        mRoomId = roomId;
        mParticipants = participants;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public ArrayList<Participant> getParticipants() {
        synchronized (mParticipants) {
            return new ArrayList<>(mParticipants);
        }
    }

    public String getParticipantId(String playerId) {
        for (Participant p : getParticipants())
            if (p.getPlayerId().equals(playerId))
                return p.getParticipantId();
        return null;
    }
}
