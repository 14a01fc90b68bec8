package com.evvolia.chess.wgmf;

import android.content.Context;
import android.content.DialogInterface;

/** The agreement to the terms of use, asked until the user has agreed once. */
public class AgreedUseInfo {
    public static void openAgreedDialog(Context context, DialogInterface.OnClickListener onAgreed) {
        // Uses its own key in the same prefs, so this and the personal-information agreement are
        // asked and stored separately.
        AgreedPersonInfo.open(context, "use_info", R.string.agreed_use_info, onAgreed);
    }
}
