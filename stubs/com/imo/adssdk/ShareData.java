// Stand-in for the IMO ads SDK (ad service): it logs what it is asked, the more-games grid among it.
package com.imo.adssdk;

import android.content.Context;
import android.util.Log;

public class ShareData {
    public static final int top_pos = 0;
    public static final int center_pos = 1;
    private static final String TAG = "ImoAds";

    public static void InitImoAds(Context context, int pos, Class<?> activity, boolean showAds, boolean moreGames) {
        Log.i(TAG, "InitImoAds pos=" + pos + " " + activity.getSimpleName() + " " + showAds + " " + moreGames);
    }

    public static void CallMoreGameGrid(Context context, int pos) {
        Log.i(TAG, "CallMoreGameGrid pos=" + pos);
    }

    public static void callScripts(Context context) {
        Log.i(TAG, "callScripts " + context.getPackageName());
    }
}
