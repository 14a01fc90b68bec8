/*
 * Shows a one-time agreement dialog that cannot be cancelled, and records acceptance under a
 * per-agreement key in the private "agreed" preferences. Each agreement is asked only until
 * accepted. The terms-of-use agreement reuses open with its own key and text.
 */
package com.evvolia.chess.wgmf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/** The agreement to the use of personal information, asked until the user has agreed once. */
public class AgreedPersonInfo {
    static final String PREFS = "agreed";

    public static void openAgreedDialog(Context context, DialogInterface.OnClickListener onAgreed) {
        open(context, "person_info", R.string.agreed_person_info, onAgreed);
    }

    static void open(Context context, final String key, int textId, final DialogInterface.OnClickListener onAgreed) {
        final SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once agreed, no dialog is shown and onAgreed is never called, so callers cannot rely on
        // the callback running on later launches.
        if (sp.getBoolean(key, false))
            return;
        new AlertDialog.Builder(context)
            .setMessage(textId)
            .setCancelable(false)
            .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // commit writes synchronously before the callback runs, so the flag is stored
                    // before anything the callback starts.
                    sp.edit().putBoolean(key, true).commit();
                    if (onAgreed != null)
                        onAgreed.onClick(dialog, which);
                }
            })
            .show();
    }
}
