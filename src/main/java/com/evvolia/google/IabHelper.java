/*
 * Wraps the Play in-app billing service. startSetup binds the Play Store's billing service and
 * reports whether in-app items are supported. Inventory queries and consumption run their remote
 * calls on a new thread and post results back to the main thread. A purchase fetches a buy intent,
 * starts it for a result, and finishes only when the activity forwards that result to
 * handleActivityResult. The bound service, the pending purchase listener and its request code are
 * shared state. Setup must have connected before querying, buying or consuming, since those use
 * mService directly; dispose unbinds and clears it all.
 */
package com.evvolia.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Reaches Google Play's in-app billing service (API version 3) the way an app does: it binds the
 * service, asks it off the main thread, and opens its purchase screen for a result.
 */
public class IabHelper {
    /**
     * The service's own success code. The negative codes below are made locally for failures the
     * service does not report itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Passed as the API version on every service call; getPurchases, getBuyIntent and
     * consumePurchase are used at this version.
     */
    static final int API_VERSION = 3;
    /**
     * Only managed one-time products are asked for; no call here uses another item type.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        /**
         * The purchase comes before the result here, the reverse of the purchase listener's order.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mDeveloperPayload;
    /**
     * Tied to the main looper, so listeners of the threaded calls run on the UI thread whichever
     * thread started them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Non-null only between a connection and a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the one pending purchase. A new purchase overwrites both, so
     * only the latest one's result is delivered.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** No signature check is made on the purchases: the key is kept by no one. */
    public IabHelper(Context ctx, String base64PublicKey, String developerPayload) {
        // The application context lets the binding outlive any single activity without holding
        // one.
        mContext = ctx.getApplicationContext();
        mDeveloperPayload = developerPayload;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog)
            Log.d(TAG, msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks whether in-app items are supported at this API version for this
                    // package. The code reaches the listener unchanged, and 0 means usable.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing setup: " + response);
                // onServiceConnected runs on the main thread, so the setup listener does too.
                listener.onIabSetupFinished(new IabResult(response, "Setup"));
            }

            public void onServiceDisconnected(ComponentName name) {
                // If the system later reconnects the service, onServiceConnected runs again and so
                // calls the setup listener a second time.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The package is set because newer Android releases reject implicit intents in
        // bindService.
        intent.setPackage("com.android.vending");
        // bindService returns false when no such service can be bound. The connection is dropped
        // so dispose will not unbind it, and the listener is called at once, on the caller's
        // thread.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(IInAppBillingService.RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // A null continuation token asks for the first page of owned items.
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    // A bundle without RESPONSE_CODE reads as 0, that is, as success.
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // Each entry is one purchase's JSON. A malformed one stops the loop with a
                        // bad-response result, but purchases added before it stay in the inventory
                        // handed to the listener.
                        for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
                            inv.addPurchase(new Purchase(data));
                    }
                    // A non-OK code passes through unchanged with an empty inventory.
                    result = new IabResult(response, "Inventory");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, e.toString());
                }
                final IabResult done = result;
                // Posted rather than called, so the listener runs on the main thread like the
                // setup listener.
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(done, inv);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IabResult failure;
        try {
            // The payload from the constructor goes with every purchase request.
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, mDeveloperPayload);
            int response = buy.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // Stored before the screen starts, so handleActivityResult can match the result to
                // this request.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The result comes to act's onActivityResult, which must pass it to
                // handleActivityResult. An empty fill-in intent and no flags are used.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, e.toString());
        }
        // Each failure path ends here: the listener is told synchronously with a null purchase,
        // and nothing is left pending.
        logDebug(failure.toString());
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Takes the purchase screen's result; false for a request that is not a purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no purchase pending, are left for the caller
        // to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any call, so a repeated result with the same code is not delivered twice.
        mPurchaseListener = null;
        // A missing RESPONSE_CODE extra counts as OK; a missing data intent counts as a bad
        // response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // Success needs all three: RESULT_OK, code 0 and purchase data.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful"), new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, e.toString()), null);
            }
        } else {
            // Cancel overrides the service's code. An OK code reaching this branch becomes a bad
            // response, so the listener never sees success without a purchase. Example: RESULT_OK
            // with code 0 but no INAPP_PURCHASE_DATA gives -1002, and RESULT_CANCELED with code 1
            // gives -1005.
            if (resultCode == Activity.RESULT_CANCELED)
                response = IABHELPER_USER_CANCELLED;
            else if (response == BILLING_RESPONSE_RESULT_OK)
                response = IABHELPER_BAD_RESPONSE;
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    // Consumption goes by the purchase token; a consumed item no longer appears
                    // among owned purchases.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Built on the worker thread and posted with the purchase, so the listener knows
                // which item finished.
                final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    public void dispose() {
        // Unbinds only when a binding was made. Clearing the fields means later calls need
        // startSetup again, and any result still arriving is refused by handleActivityResult.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }
}
