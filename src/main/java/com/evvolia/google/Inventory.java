/*
 * Keeps owned purchases keyed by product id, filled by the inventory query; a later purchase with
 * the same id replaces the earlier one.
 */
package com.evvolia.google;

import java.util.HashMap;
import java.util.Map;

/** The items the user owns, by product id. */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    void addPurchase(Purchase p) {
        mPurchases.put(p.getSku(), p);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
