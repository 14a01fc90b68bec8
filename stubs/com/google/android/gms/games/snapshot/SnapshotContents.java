// Stand-in for Google Play games services (saved games): the bytes of an open saved game.
package com.google.android.gms.games.snapshot;

public class SnapshotContents {
    private byte[] mData;

    SnapshotContents(byte[] data) {
        mData = data.clone();
    }

    /**
     * Unlike the library's readFully, which declares IOException, this stub's never throws.
     */
    public byte[] readFully() {
        return mData.clone();
    }

    public boolean writeBytes(byte[] content) {
        mData = content.clone();
        return true;
    }
}
