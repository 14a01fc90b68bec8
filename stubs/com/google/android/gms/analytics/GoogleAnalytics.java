// Stand-in for Google Analytics (analytics service): it makes the trackers that log the hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context.getApplicationContext());
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** A tracker set up by an xml resource, named by the resource. */
    public Tracker newTracker(int configResId) {
        // The xml itself is never read.
        return new Tracker(mContext.getResources().getResourceEntryName(configResId));
    }
}
