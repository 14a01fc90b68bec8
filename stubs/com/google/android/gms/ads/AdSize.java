// Stand-in for Google Mobile Ads (ad service): the ad sizes, in dp; the smart banner's height
// follows the screen's height.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize BANNER = new AdSize("BANNER", 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize("MEDIUM_RECTANGLE", 250);
    public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER", 0);

    private final String mName;
    private final int mHeightDp;

    private AdSize(String name, int heightDp) {
        mName = name;
        mHeightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenDp = dm.heightPixels / dm.density;
        int dp = mHeightDp > 0 ? mHeightDp : screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
        return Math.round(dp * dm.density);
    }

    @Override
    public String toString() {
        return mName;
    }
}
