// Stand-in for Google Mobile Ads (ad service): a full-screen ad that logs what it is asked.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.load("interstitial " + mAdUnitId, () -> mAdListener);
    }

    /**
     * This only logs; nothing is displayed.
     */
    public void show() {
        Log.i(AdRequest.TAG, "show interstitial " + mAdUnitId);
    }
}
