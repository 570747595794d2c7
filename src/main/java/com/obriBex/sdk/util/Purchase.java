package com.obriBex.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, parsed from the INAPP_PURCHASE_DATA json the Play Store hands back.
 */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mSku;
    long mPurchaseTime;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Only malformed JSON throws here; the opt getters turn a missing field into "" or 0, so a
        // parsed purchase never has a null sku, order id or token.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        // Prints the whole raw JSON, purchase token included.
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
