// Stand-in for Google Play services (sign-in service): one device's connection to the games
// services, signed in as one player. Calls on a client that is not connected are refused, as
// the real services refuse them.
package com.google.android.gms.common.api;

import com.google.android.gms.games.Games;

public class GoogleApiClient {
    private String mPlayerId;

    /** Signs this client in as the player of the given account. */
    public void connect(String accountName) {
        // This connects at once, unlike the library's callback-driven connect.
        mPlayerId = accountName;
    }

    /** Signs out; the rooms this client is in lose it. */
    public void disconnect() {
        if (mPlayerId != null)
            Games.RealTimeMultiplayer.disconnected(this);
        mPlayerId = null;
    }

    public boolean isConnected() {
        return mPlayerId != null;
    }

    public String getPlayerId() {
        if (mPlayerId == null)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return mPlayerId;
    }
}
