// Stand-in for the IMO tracking SDK (tracking service): it logs its start.
package com.imosys.imotracking;

import android.content.Context;
import android.util.Log;

public class ImoTrackingSdk {
    public static void init(Context context) {
        Log.i("ImoTracking", "init " + context.getPackageName());
    }
}
