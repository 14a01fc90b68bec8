package com.evvolia.google;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase, as the billing service reports it in its purchase data. */
public class Purchase {
    private final String mSku;
    private final String mToken;

    /**
     * getString throws JSONException when either field is missing, so every Purchase has both.
     */
    public Purchase(String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Package-private: the token is read here only to consume the purchase.
     */
    String getToken() {
        return mToken;
    }
}
