// Stand-in for Google Mobile Ads (ad service): a banner view that logs what it is asked.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Unlike the real banner, this fetches and shows nothing; it only logs and reports a load once
     * the main thread runs.
     */
    public void loadAd(AdRequest request) {
        AdRequest.load(mAdSize + " " + mAdUnitId, () -> mAdListener);
    }

    public void resume() {
        Log.i(AdRequest.TAG, "resume " + mAdSize);
    }

    public void pause() {
        Log.i(AdRequest.TAG, "pause " + mAdSize);
    }

    public void destroy() {
        Log.i(AdRequest.TAG, "destroy " + mAdSize);
    }
}
