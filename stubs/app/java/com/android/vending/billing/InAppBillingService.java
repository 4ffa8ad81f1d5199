package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's in-app billing service, which is not rebuilt here. It answers
 * unpaid: it gives prices for the items it is asked about, reports nothing owned, and refuses every
 * purchase. Only a test's own call to setOwnedForTest makes it report an item as owned; a purchase
 * of an owned item is then answered "already owned", as the store does.
 */
public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Set<String> owned = new HashSet<String>();

    private InAppBillingService() {
    }

    public static synchronized void setOwnedForTest(String sku, boolean isOwned) {
        if (isOwned) {
            owned.add(sku);
        } else {
            owned.remove(sku);
        }
    }

    /** RESPONSE_CODE, and DETAILS_LIST: one product JSON per item asked for. */
    public static Bundle getSkuDetails(String packageName, ArrayList<String> skus) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"" + sku
                    + "\",\"description\":\"\"}");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** RESPONSE_CODE, and INAPP_PURCHASE_ITEM_LIST: the items owned. */
    public static synchronized Bundle getPurchases(String packageName) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        return bundle;
    }

    /** RESPONSE_CODE only: purchases are refused, and an owned item is reported as owned. */
    public static synchronized Bundle getBuyIntent(String packageName, String sku) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", owned.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE);
        return bundle;
    }
}
