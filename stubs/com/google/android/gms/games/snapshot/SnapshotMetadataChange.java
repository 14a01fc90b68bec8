// Stand-in for Google Play games services (saved games): the change a commit makes to the metadata.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    final String mDescription;

    SnapshotMetadataChange(String description) {
        mDescription = description;
    }

    public static class Builder {
        private String mDescription;

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(mDescription);
        }
    }
}
