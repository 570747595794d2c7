package com.obriBex.sdk.util;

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
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.obriBex.sdk.f.OneWayStringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Google Play in-app billing client (billing API v3, "inapp" items only).
 * Async work runs on a background thread; every listener is called on the main thread.
 * The result of a purchase arrives in the host activity's onActivityResult (SdkManager handles
 * it), so the async flag set by launchPurchaseFlow stays on until flagEndAsync is called.
 */
public class IabHelper {
    /**
     * Codes from the billing service; the negative ones belong to this helper and lie outside the
     * service's range.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private static final int API_VERSION = 3;

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    boolean mDebugLog = false;
    boolean mSetupDone = false;
    /**
     * Only one of launchPurchaseFlow, queryInventoryAsync and consumeAsync may run at a time.
     * getSkuPrice does not take this flag.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";
    /**
     * Listeners are posted here so they run on the main thread even when the work ran on a worker
     * thread.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx) {
        mContext = ctx;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the Play Store billing service. With no service (bindService false, or a null
     * binder as Robolectric hands back when nothing is registered) the result is code 3.
     */
    public void startSetup(final SetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Android calls these on the main thread once binding completes, so setup usually finishes
        // after startSetup has returned.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Any non-OK code is passed to the listener unchanged, and mSetupDone stays
                    // false.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set before the success callback, so the listener may start queries from inside
                // it.
                mSetupDone = true;
                listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        // The explicit package is required: from Android 5.0, bindService throws for an implicit
        // service intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public synchronized boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // After the first dispose mServiceConn is null, so a second call does not unbind again.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
    }

    /**
     * Asks getBuyIntent and starts the Play purchase screen for requestCode. Only an immediate
     * failure reaches the listener; the purchase itself comes back through onActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final PurchaseFinishedListener listener, String extraData)
            throws AsyncInProgressException {
        // Throws before any service call if another operation still holds the flag.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                // On success the flag stays set and the listener is not called; every later
                // operation throws AsyncInProgressException until flagEndAsync runs.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        logError("launchPurchaseFlow: " + failure);
        // Released before the failure is posted, so the listener can start another operation.
        flagEndAsync();
        final IabResult result = failure;
        // Posted, not called directly, so the listener always runs after this method has returned.
        mMainHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /** Lists the owned purchases (getPurchases, every continuation page). */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws AsyncInProgressException {
        flagStartAsync("refresh inventory");
        // Service calls are blocking binder calls, so they run off the main thread.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // Released before the listener runs, so the listener can call consumeAsync right
                // away.
                flagEndAsync();
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // On an error, inv still holds purchases from any pages read before it.
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws AsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
                    // Consumes by purchase token; after OK the same sku can be bought again.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                            : new IabResult(response, "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                flagEndAsync();
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks getSkuDetails for sku off the main thread; the price reaches callback (on the main
     * thread) when the store knows the sku. Returns "" (the price comes only through callback).
     */
    public String getSkuPrice(final String sku, final OneWayStringCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // One sku per request; only the entry whose productId matches is used.
                    ArrayList<String> skuList = new ArrayList<String>();
                    skuList.add(sku);
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
                    Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
                    ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                    // A failing code or a missing list ends quietly, and callback is never called.
                    // The same holds when no entry matches and when an exception is caught.
                    if (skuDetails.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK || details == null) {
                        logError("getSkuDetails failed for " + sku + ": " + skuDetails.getInt(RESPONSE_CODE));
                        return;
                    }
                    for (String json : details) {
                        JSONObject o = new JSONObject(json);
                        if (sku.equals(o.optString("productId"))) {
                            // The store's formatted price string, or "" when the field is absent.
                            final String price = o.optString("price");
                            logDebug("Price of " + sku + ": " + price);
                            mMainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onMessage(price);
                                }
                            });
                            return;
                        }
                    }
                    logDebug("No details for sku " + sku);
                } catch (RemoteException e) {
                    logError("Remote exception while querying sku details: " + e);
                } catch (JSONException e) {
                    logError("Bad sku details json: " + e);
                }
            }
        }).start();
        return "";
    }

    public synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Check and set happen under one lock, so two threads cannot both start an operation.
     */
    synchronized void flagStartAsync(String operation) throws AsyncInProgressException {
        if (mAsyncInProgress) {
            throw new AsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        // Results come in pages: a non-empty INAPP_CONTINUATION_TOKEN fetches the next page, and
        // null or "" ends the loop.
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Purchase data and signatures pair up by index.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Debug lines are written only after enableDebugLogging(true); logError always writes.
     */
    void logDebug(String msg) {
        if (mDebugLog) AppUtils.logDebug(SdkConfig.logTag, "IabHelper: " + msg);
    }

    void logError(String msg) {
        AppUtils.logDebug(SdkConfig.logTag, "IabHelper error: " + msg);
    }
}
