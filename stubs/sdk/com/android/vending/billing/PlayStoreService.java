// Stand-in for the Google Play Store's in-app billing service (billing API v3), not the real Play Store.
// A test fills the catalog, binds it for "com.android.vending.billing.InAppBillingService.BIND"
// (package com.android.vending) and pays a pending purchase with payPending().
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayStoreService extends IInAppBillingService.Stub {
    private static final String TAG = "PlayStore";
    /**
     * This is a fixed string, not an RSA signature of the data as Play gives, so a check against
     * the app's key fails.
     */
    private static final String SIGNATURE = "standin-signature";
    private final Context context;
    private final Map<String, String> catalog = new LinkedHashMap<String, String>();
    private final List<JSONObject> pending = new ArrayList<JSONObject>();
    private final List<JSONObject> owned = new ArrayList<JSONObject>();
    private int orderCount = 0;

    public PlayStoreService(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String price) {
        catalog.put(sku, price);
    }

    /** Pays the latest pending purchase; returns the data Intent of the buyer's onActivityResult. */
    public synchronized Intent payPending() {
        if (pending.isEmpty()) throw new IllegalStateException("no pending purchase");
        JSONObject purchase = pending.remove(pending.size() - 1);
        owned.add(purchase);
        Log.d(TAG, "payPending: paid " + purchase);
        return new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
    }

    /** Product ids owned (paid and not consumed). */
    public synchronized List<String> getOwnedProducts() {
        List<String> ids = new ArrayList<String>();
        for (JSONObject p : owned) ids.add(p.optString("productId"));
        return ids;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        Log.d(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type);
        // Only "inapp" answers 0 here; real Play also supports "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        Log.d(TAG, "getSkuDetails " + packageName + " " + type + " " + skus);
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skus) {
                if (!catalog.containsKey(sku)) continue;
                // Only productId, type and price are given; Play's details carry more fields, such
                // as price_amount_micros and price_currency_code.
                details.add(new JSONObject().put("productId", sku).put("type", "inapp")
                        .put("price", catalog.get(sku)).toString());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.d(TAG, "getBuyIntent " + packageName + " " + sku + " " + type + " payload=" + developerPayload);
        Bundle b = new Bundle();
        if (!catalog.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", 4); // ITEM_UNAVAILABLE
            return b;
        }
        if (getOwnedProducts().contains(sku)) {
            b.putInt("RESPONSE_CODE", 7); // ITEM_ALREADY_OWNED
            return b;
        }
        orderCount++;
        try {
            pending.add(new JSONObject()
                    .put("orderId", "GPA." + orderCount)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", "standin-token-" + orderCount));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("productId", sku);
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orderCount, buy, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored, and everything owned comes back in one page with no
        // INAPP_CONTINUATION_TOKEN.
        Log.d(TAG, "getPurchases " + packageName + " " + type + " token=" + continuationToken);
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (JSONObject p : owned) {
                items.add(p.optString("productId"));
                data.add(p.toString());
                signatures.add(SIGNATURE);
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Log.d(TAG, "consumePurchase " + packageName + " token=" + purchaseToken);
        for (JSONObject p : owned) {
            if (p.optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(p);
                return 0;
            }
        }
        return 8; // ITEM_NOT_OWNED
    }
}
