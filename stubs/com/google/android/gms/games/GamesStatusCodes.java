// Stand-in for Google Play games services: the status codes its results carry.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
    public static final int STATUS_REAL_TIME_ROOM_NOT_JOINED = 7004;
}
