// Stand-in for Google Play services: the in-memory services answer at once, so the result is
// there when await() is called.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    /**
     * This never blocks.
     */
    public R await() {
        return mResult;
    }
}
