package com.evvolia.constants;

/**
 * The index into GOOGLE_CHARGE_CODE is the number given to ChessMaster.doPurchase and reported
 * back in donePurchase(n).
 */
public class Constants {
    // Google Play product ids of the items, in the index order the native game buys them by.
    public static final String[] GOOGLE_CHARGE_CODE = {
        "chess.charge.item1",
        "chess.charge.item2",
        "chess.charge.item3",
    };
}
