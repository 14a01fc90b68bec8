// Stand-in for Google Play games services (saved games), in memory. Each player's saved games
// are kept by name, with a version. A commit made from an older version than the stored one (a
// second device of the player committed first) leaves a conflict, which the next open reports
// and resolveConflict settles with the chosen snapshot.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Snapshots {
    public static class OpenSnapshotResult {
        private final Status mStatus;
        private final Snapshot mSnapshot;
        private final Snapshot mConflictingSnapshot;
        private final String mConflictId;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflicting, String conflictId) {
            mStatus = new Status(statusCode);
            mSnapshot = snapshot;
            mConflictingSnapshot = conflicting;
            mConflictId = conflictId;
        }

        public Status getStatus() {
            return mStatus;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return mConflictingSnapshot;
        }

        public String getConflictId() {
            return mConflictId;
        }
    }

    private static class Saved {
        byte[] data = new byte[0];
        long lastModified;
        int version;
        Snapshot conflict;
    }

    // player id + "/" + name -> the stored saved game; the key is also the conflict id
    private final Map<String, Saved> mSaved = new HashMap<>();

    /**
     * createIfMissing is ignored: a missing saved game is always created here, while the library
     * fails the open unless the flag is true.
     */
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfMissing) {
        String key = client.getPlayerId() + "/" + name;
        Saved s = mSaved.get(key);
        if (s == null)
            mSaved.put(key, s = new Saved());
        Snapshot current = new Snapshot(key, s.version, s.data, s.lastModified);
        if (s.conflict != null)
            return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, current, s.conflict, key));
        return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, current, null, null));
    }

    /**
     * The metadata change is ignored here, where the library applies it. No result is returned
     * either.
     */
    public synchronized void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        client.getPlayerId(); // refused when signed out
        Saved s = mSaved.get(snapshot.mKey);
        byte[] data = snapshot.getSnapshotContents().readFully();
        long now = System.currentTimeMillis();
        if (snapshot.mVersion == s.version) {
            s.data = data;
            s.lastModified = now;
            s.version++;
        } else {
            s.conflict = new Snapshot(snapshot.mKey, s.version, data, now);
        }
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        Saved s = mSaved.get(conflictId);
        s.data = snapshot.getSnapshotContents().readFully();
        s.lastModified = snapshot.getMetadata().getLastModifiedTimestamp();
        s.version++;
        s.conflict = null;
        return open(client, conflictId.substring(conflictId.indexOf('/') + 1), true);
    }
}
