// Stand-in for Google Play games services (real-time multiplayer): a message from a participant.
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {
    private final byte[] mMessageData;

    public RealTimeMessage(byte[] messageData) {
        mMessageData = messageData.clone();
    }

    public byte[] getMessageData() {
        return mMessageData;
    }
}
