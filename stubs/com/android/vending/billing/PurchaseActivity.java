// Stand-in for Google Play's purchase screen (billing service). It ends with nothing bought,
// unless a test's own call to payNextPurchase() has made the next one pay.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    private static boolean sPayNext;

    /** For tests only: the next purchase screen pays for its item. */
    public static void payNextPurchase() {
        sPayNext = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (sPayNext) {
            sPayNext = false;
            result.putExtra("RESPONSE_CODE", IInAppBillingService.RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", IInAppBillingService.Stub.own(
                getIntent().getStringExtra("sku"), getIntent().getStringExtra("payload")));
            // No INAPP_DATA_SIGNATURE extra is given, unlike Play's purchase result.
            setResult(RESULT_OK, result);
        } else {
            result.putExtra("RESPONSE_CODE", IInAppBillingService.RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }
}
