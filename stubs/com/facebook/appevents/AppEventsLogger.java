// Stand-in for Facebook's app events (tracking service): it logs the app's activation.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.i("AppEvents", "activateApp " + context.getPackageName());
    }

    public static void deactivateApp(Context context) {
        Log.i("AppEvents", "deactivateApp " + context.getPackageName());
    }
}
