// Stand-in for Google Play's in-app billing service (billing service). It lives in this process:
// Stub keeps in memory what the buyer owns and consumes it on request, and asInterface hands
// back that one store for whatever binder a bind brought. Its purchase screen, PurchaseActivity,
// answers unpaid.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService {
    int RESULT_OK = 0;
    int RESULT_USER_CANCELED = 1;
    int RESULT_BILLING_UNAVAILABLE = 3;
    int RESULT_ITEM_ALREADY_OWNED = 7;
    int RESULT_ITEM_NOT_OWNED = 8;

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub implements IInAppBillingService {
        private static final Stub STORE = new Stub();
        // purchase token -> purchase data, of the items owned
        private final Map<String, String> mOwned = new LinkedHashMap<>();
        private int mNextToken = 1;

        /**
         * Every binder, even null, yields the one shared in-memory store, whereas the real call
         * wraps the given binder in a proxy.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return STORE;
        }

        static synchronized String own(String sku, String payload) {
            String token = "token" + STORE.mNextToken++;
            String json = "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload
                + "\",\"purchaseToken\":\"" + token + "\"}";
            STORE.mOwned.put(token, json);
            return json;
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only the inapp type gets RESULT_OK here, while the real service also supports the
            // subs type.
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            for (String json : mOwned.values()) {
                if (json.contains("\"productId\":\"" + sku + "\"")) {
                    b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return b;
                }
            }
            Intent screen = new Intent(ActivityThread.currentApplication(), PurchaseActivity.class)
                .putExtra("sku", sku).putExtra("payload", developerPayload);
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_OK);
            // Only the data list comes back, whatever the type. The real service also sends item
            // and signature lists.
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
            return b;
        }

        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    }
}
