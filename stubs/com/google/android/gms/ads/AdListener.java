// Stand-in for Google Mobile Ads (ad service): the listener an ad tells of its events.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
