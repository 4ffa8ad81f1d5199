package com.belnefen.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * In-app purchases of the DCT pack (item 10001) and the EQ pack (item 10002) through the store's
 * billing service, and the first-use date the trial counts from. Ownership and the date are kept in
 * encrypted preferences. Results reach the listener on the main thread: 2 ready, 3 ended, 4 bought,
 * 5 failed.
 */
public final class BillingManager {

    public interface BillingListener {
        void onBillingResult(int resultId, PurchaseResult result, int itemId);
    }

    /** Price texts from the store, null until it has given them. */
    public static String dctPrice;
    public static String geqPrice;

    private static final int REQUEST_PURCHASE = 10001;
    private static Helper helper;

    private BillingManager() {
    }

    private static EncryptedPrefs prefs(Context context) {
        return new EncryptedPrefs(context, "belnefen_billing", context.getPackageName());
    }

    private static String sku(int itemId) {
        return itemId == 10001 ? "dct_control_pack" : "eq_control_pack";
    }

    /** The first-use time in ms, or -9999 when none is saved. */
    public static long loadDate(Context context) {
        String date = prefs(context).getDecrypted("first_use");
        return date == null ? -9999L : Long.parseLong(date);
    }

    public static void saveDate(Context context, long time) {
        prefs(context).putEncrypted("first_use", String.valueOf(time));
    }

    public static boolean isDctAvailable(Context context) {
        return "true".equals(prefs(context).getDecrypted(sku(10001)));
    }

    public static boolean isGeqAvailable(Context context) {
        return "true".equals(prefs(context).getDecrypted(sku(10002)));
    }

    /**
     * Asks the store for the prices and the items owned, records ownership, then reports 2 (ready)
     * or 3 (ended, when the store can't be asked).
     */
    public static void initHelper(Context context, BillingListener listener, int itemId) {
        helper = new Helper(context, listener, itemId);
        ArrayList<String> skus = new ArrayList<String>(Arrays.asList(sku(10001), sku(10002)));
        Bundle details = InAppBillingService.getSkuDetails(context.getPackageName(), skus);
        Bundle purchases = InAppBillingService.getPurchases(context.getPackageName());
        if (details.getInt("RESPONSE_CODE") != 0 || purchases.getInt("RESPONSE_CODE") != 0) {
            helper.report(3, null);
            return;
        }
        try {
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            for (int i = 0; i < list.size(); i++) {
                InAppProduct product = new InAppProduct(skus.get(i), list.get(i));
                if (product.productId.equals(sku(10001))) {
                    dctPrice = product.price;
                } else {
                    geqPrice = product.price;
                }
            }
        } catch (org.json.JSONException e) {
            helper.report(3, null);
            return;
        }
        for (String owned : purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")) {
            prefs(context).putEncrypted(owned, "true");
        }
        helper.report(2, null);
    }

    /**
     * Starts the store's purchase screen; an item the store says is owned counts as bought, and a
     * refusal is reported as failed (5) with the store's code.
     */
    public static void launchPurchase(Activity activity, int itemId) {
        Helper current = helper;
        Bundle buy = InAppBillingService.getBuyIntent(activity.getPackageName(), sku(itemId));
        int code = buy.getInt("RESPONSE_CODE");
        PendingIntent intent = buy.getParcelable("BUY_INTENT");
        try {
            if (code == InAppBillingService.RESULT_OK && intent != null) {
                activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
            } else if (code == InAppBillingService.RESULT_ITEM_ALREADY_OWNED) {
                current.bought();
            } else {
                current.report(5, new PurchaseResult(code, "Purchase refused by the store (" + code + ")"));
            }
        } catch (Exception e) {
            current.report(5, null);
        }
    }

    /** Null before initHelper and after dispose. */
    public static Helper getHelper() {
        return helper;
    }

    public static void dispose() {
        helper = null;
    }

    public static final class Helper {
        private final Context context;
        private final BillingListener listener;
        private final int itemId;
        private final Handler handler = new Handler(Looper.getMainLooper());

        Helper(Context context, BillingListener listener, int itemId) {
            this.context = context;
            this.listener = listener;
            this.itemId = itemId;
        }

        void report(final int resultId, final PurchaseResult result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingResult(resultId, result, itemId);
                }
            });
        }

        void bought() {
            prefs(context).putEncrypted(sku(itemId), "true");
            report(4, new PurchaseResult(0, null));
        }

        /** Handles the store screen's result; false for any other request. */
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_PURCHASE) {
                return false;
            }
            int code = data == null ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
            if (resultCode == Activity.RESULT_OK && code == 0) {
                bought();
            } else {
                report(5, new PurchaseResult(resultCode == Activity.RESULT_CANCELED ? -1005 : code, "Purchase failed (" + code + ")"));
            }
            return true;
        }
    }
}
