/*
 * Drives purchases end to end against the billing service the test classpath provides. A test sets
 * whether the next purchase screen pays, triggers a buy from the native side, runs the screen the
 * app opened and feeds its result back. It then checks what reached the native game and how many
 * items the store still holds.
 */
package com.evvolia.chess.wgmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.evvolia.constants.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Buying an item, and an item still owned at start. */
public class BillingTest extends ChessMasterRunner {
    /**
     * The test's own handle on the store, used to buy and count items the way the app does.
     */
    private static final IInAppBillingService STORE = IInAppBillingService.Stub.asInterface(null);

    /** Runs the purchase screen that was opened and hands its result back to the app. */
    private void finishPurchaseScreen() {
        idle();
        // The purchase screen was started through an IntentSender, so it is taken from the
        // application's started activities.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity done = Robolectric.buildActivity(PurchaseActivity.class, screen).create().get();
        // Returns the screen's result to the activity under the request code the app chose, as
        // Android would.
        shadowOf(app).callOnActivityResult(shadowOf(app).getLastIntentSenderRequest().requestCode,
            shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static int owned() throws Exception {
        return STORE.getPurchases(3, "com.evvolia.chess.wgmf", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void aPaidPurchaseIsConsumedAndCredited() throws Exception {
        start();
        PurchaseActivity.payNextPurchase();
        ChessMaster.doPurchase(1);
        finishPurchaseScreen();
        // donePurchase(1) is the credit for item index 1; zero items owned afterwards shows it was
        // consumed.
        waitForNative("donePurchase(1)");
        assertEquals(0, owned());
    }

    @Test
    public void anUnpaidPurchaseShowsTheFailure() throws Exception {
        start();
        ChessMaster.doPurchase(0);
        finishPurchaseScreen();
        idle();
        // No payment was set up, so the screen fails, the user sees this dialog and nothing is
        // credited.
        assertEquals("Failed to purchase the item", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(!nativeCalls().contains("donePurchase"));
    }

    @Test
    public void anItemStillOwnedAtStartIsCreditedOnce() throws Exception {
        // Item index 2 is bought straight from the store, outside the app, so it is owned but
        // unconsumed when the app starts.
        PendingIntent buy = STORE.getBuyIntent(3, "com.evvolia.chess.wgmf", Constants.GOOGLE_CHARGE_CODE[2], "inapp", "4")
            .getParcelable("BUY_INTENT");
        PurchaseActivity.payNextPurchase();
        Robolectric.buildActivity(PurchaseActivity.class, shadowOf(buy).getSavedIntent()).create();
        assertEquals(1, owned());
        start();
        waitForNative("donePurchase(2)");
        // Leaves time for a second credit of the same purchase to show up before counting.
        Thread.sleep(200);
        idle();
        // indexOf equals lastIndexOf only when donePurchase appears exactly once.
        assertEquals(nativeCalls().indexOf("donePurchase"), nativeCalls().lastIndexOf("donePurchase"));
        assertEquals(0, owned());
    }
}
