// Stand-in for Google Analytics (analytics service): a tracker logs each hit it is asked to send.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackerId;
    private String mScreenName;

    Tracker(String trackerId) {
        mTrackerId = trackerId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // This only logs; nothing is sent.
        Log.i("Analytics", mTrackerId + " screen=" + mScreenName + " " + hit);
    }
}
