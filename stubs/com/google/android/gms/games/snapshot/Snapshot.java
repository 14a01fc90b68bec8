// Stand-in for Google Play games services (saved games): a saved game opened at one version.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    final String mKey;
    final int mVersion;
    private final SnapshotContents mContents;
    private final SnapshotMetadata mMetadata;

    Snapshot(String key, int version, byte[] data, long lastModified) {
        mKey = key;
        mVersion = version;
        mContents = new SnapshotContents(data);
        mMetadata = new SnapshotMetadata(lastModified);
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }
}
