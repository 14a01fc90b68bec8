// Stand-in for Google Play games services (saved games): a saved game's metadata.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final long mLastModified;

    SnapshotMetadata(long lastModified) {
        mLastModified = lastModified;
    }

    public long getLastModifiedTimestamp() {
        return mLastModified;
    }
}
