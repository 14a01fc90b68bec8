// Stand-in for Google Mobile Ads (ad service): a request logs what it is asked to load, and once
// the main thread runs, tells the ad's listener of that moment that the ad loaded, as the real
// service does once it has an ad.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.function.Supplier;

public class AdRequest {
    static final String TAG = "Ads";

    static void load(String what, Supplier<AdListener> listener) {
        Log.i(TAG, "load " + what);
        // This always succeeds, whereas the real service can fail to load.
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener l = listener.get();
            if (l != null)
                l.onAdLoaded();
        });
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
