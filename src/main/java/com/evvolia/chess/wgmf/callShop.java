package com.evvolia.chess.wgmf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** The intents that open pages of the Google Play store. */
public class callShop {
    /** The store page of the app with the given package name. */
    public static Intent shopProductGoogle(String packageName) {
        // Only the Play store app handles the market: scheme; where nothing handles it, starting
        // this intent throws ActivityNotFoundException.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    /** The store page of this app. */
    public static Intent shopHomepageGoogle(Context context) {
        return shopProductGoogle(context.getPackageName());
    }
}
