/*
 * Connects a game's purchase flow to IabHelper and to the SDK's order server. init sets the helper
 * up asynchronously, registers a broadcast receiver and queries inventory, and the inventory
 * result picks the path. Each purchase still owned is sent to the server by repairOrder and then
 * consumed. With none owned, the pending order in the UserInfo singleton is sent to
 * requestOrderNumber, which gets an order id and starts launchPurchase with UserInfo as JSON
 * payload. init must run first, because later calls dereference iabHelper, and destroyHelper nulls
 * it so that late listener callbacks do nothing.
 */
package com.obriBex.sdk.config;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.obriBex.sdk.Javabean.UserInfo;
import com.obriBex.sdk.R;
import com.obriBex.sdk.dialog.LoadingDialog;
import com.obriBex.sdk.f.IndexedStringCallback;
import com.obriBex.sdk.f.OneWayStringCallback;
import com.obriBex.sdk.f.StringCallback;
import com.obriBex.sdk.pay.SdkManager;
import com.obriBex.sdk.util.AnalyticsTracker;
import com.obriBex.sdk.util.AppUtils;
import com.obriBex.sdk.util.CommonUtils;
import com.obriBex.sdk.util.GsonUtils;
import com.obriBex.sdk.util.IabBroadcastReceiver;
import com.obriBex.sdk.util.IabHelper;
import com.obriBex.sdk.util.IabResult;
import com.obriBex.sdk.util.Inventory;
import com.obriBex.sdk.util.NetworkUtils;
import com.obriBex.sdk.util.SdkConfig;
import com.obriBex.sdk.util.SharedPrefsUtils;
import com.obriBex.sdk.util.ToastUtil;
import com.obriBex.sdk.util.Purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public class IabPayManager implements IabBroadcastReceiver.BroadcastListener {
    static String defaultText = "";
    /**
     * Created lazily by getInstance and shared by every caller, including the order callback that
     * starts the purchase.
     */
    private static IabPayManager instance = null;
    static final String logTag = SdkConfig.logTag;
    /**
     * Created by init and set to null by destroyHelper; every listener checks for null first, so
     * callbacks arriving after disposal return without acting.
     */
    IabHelper iabHelper;
    /**
     * Optional sink for status and error text; each use checks it for null, so leaving it unset
     * only silences reporting.
     */
    StringCallback callback;
    String extraInfo = "";
    /**
     * Becomes true only when setup succeeds; getLocalPrice asks the helper for prices only while
     * it is true.
     */
    private boolean iabReady = false;
    public Boolean enabled = true;
    IabBroadcastReceiver broadcastReceiver;
    /**
     * Runs after every inventory query, from init or from a broadcast, and decides between
     * resending owned purchases and starting the stored order.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            AppUtils.logDebug(logTag, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                AppUtils.logDebug(logTag, "Failed to query inventory: " + result);
                if (callback != null) callback.onError("Failed to query inventory: " + result);
                return;
            }

            // A purchase still in inventory has not been consumed, which happens only after
            // repairOrder gets a server answer, so each one is resent here.
            List<Purchase> purchaseList = inventory.getAllPurchases();
            if (purchaseList != null && purchaseList.size() > 0) {
                try {
                    for (Purchase p : purchaseList) {
                        AppUtils.logDebug(logTag, "purchase:====" + p);
                        String sourceOrderId = p.getOrderId();
                        String purchaseTimes = String.valueOf(p.getPurchaseTime());
                        String purchaseData = p.getOriginalJson();
                        String dataSignature = p.getSignature();
                        AppUtils.logDebug(logTag, "dataSignature++==" + dataSignature);
                        AppUtils.logDebug(logTag, "purchaseData++==" + purchaseData);
                        String extraData = p.getDeveloperPayload();
                        // The payload must be JSON with orderId, orderMoney, roleId, serverId and
                        // userId; a missing key or non-JSON payload throws, and the catch below
                        // then skips every remaining purchase in the list.
                        JSONObject extraDataObject = new JSONObject(extraData);

                        String orderNumber = extraDataObject.getString("orderId");
                        String orderMoney = extraDataObject.getString("orderMoney");
                        String roleId = extraDataObject.getString("roleId");
                        String serverId = extraDataObject.getString("serverId");
                        String localUid = extraDataObject.getString("userId");
                        // The callback passed here does nothing; the outcome is seen only through
                        // consumeListener and the server request logs.
                        repairOrder(activity, orderMoney, orderNumber, sourceOrderId, purchaseTimes, purchaseData,
                                dataSignature, serverId, roleId, p, localUid, new IndexedStringCallback() {
                            @Override
                            public void onResult(int result, String msg) {
                            }

                            @Override
                            public void onStatus(int status, String msg) {
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No owned purchases: load the pending order from the UserInfo singleton into the
                // fields below and request an order number only if a serverId is present, since
                // TextUtils.isEmpty treats null and "" alike.
                serverId = UserInfo.getUserinfoInstance().getServerId();
                roleId = UserInfo.getUserinfoInstance().getRoleId();
                payId = UserInfo.getUserinfoInstance().getPayId();
                orderMoney = UserInfo.getUserinfoInstance().getOrderMoney();
                productId = UserInfo.getUserinfoInstance().getProductId();
                String extra = UserInfo.getUserinfoInstance().getExtra();
                AppUtils.logDebug(logTag, "普通支付流程getOrderNumber");
                if (!TextUtils.isEmpty(serverId)) {
                    requestOrderNumber(serverId, roleId, payId, orderMoney, productId, extra);
                }
            }

            AppUtils.logDebug(logTag, "初始库存查询完成；启用主用户界面.");
        }
    };
    /**
     * On success this listener only reports and logs; it neither tells the server nor consumes, so
     * the purchase stays owned until an inventory query routes it through repairOrder.
     */
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            AppUtils.logDebug(logTag, "Purchase finished: " + result + ", purchase: " + purchase);

            // If we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                AppUtils.logDebug(logTag, "Error purchasing: " + result);
                if (callback != null) callback.onError("Error purchasing: " + result);
                return;
            }

            AppUtils.logDebug(logTag, "Purchase successful.");
            if (callback != null) callback.onMessage("购买成功!Purchase successful.");
            AppUtils.logDebug(logTag, "=========================>" + purchase.getToken());
            try {
                String originalJson = purchase.getOriginalJson();
                AppUtils.logDebug(logTag, "getOriginalJson==" + originalJson);

            } catch (Exception e) {
                AppUtils.logDebug(logTag, "Error consuming gas. Another async operation in progress.");
            }
        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            AppUtils.logDebug(logTag, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;
            // Consumption removes the purchase from inventory, so later queries stop resending it
            // to the server.
            if (result.isSuccess()) {//消费成功
                AppUtils.logDebug(logTag, "消费成功" + purchase.toString());
                if (callback != null) callback.onMessage("消费成功" + purchase.toString());
            } else {
                AppUtils.logDebug(logTag, "Error while consuming: " + result);
                if (callback != null) callback.onError("Error while consuming: " + result);
            }
            AppUtils.logDebug(logTag, "End consumption flow.");
        }
    };

    /**
     * Copied from SdkConfig when the instance is built, so later SdkConfig changes do not reach
     * these fields.
     */
    private String channel = SdkConfig.payChannel;
    private String signKey = SdkConfig.appKey;//密钥
    private String gameId = SdkConfig.gameCode;//游戏代码
    private String channelCode = SdkConfig.channelCode;
    /**
     * Rebuilt by each requestOrderNumber and repairOrder call to compute the sign; the last call's
     * values overwrite the previous ones.
     */
    List<String> orderKeys;
    Map<String, String> orderParams;
    String remark = "";
    private Activity activity;
    /**
     * Set from UserInfo in the inventory listener just before requestOrderNumber is called.
     */
    private String orderMoney;//订单金额
    private String payId;
    private String productId;
    private String roleId;
    private String serverId;//服务器ID
    private String repairOrderUrl;


    /**
     * First call creates the instance; every later call returns the same object.
     */
    public static IabPayManager getInstance() {
        if (instance == null) {
            instance = new IabPayManager();
        }
        return instance;
    }

    /**
     * Stores the activity used for the receiver, preferences and purchase flow; setup completes
     * asynchronously in the listener below.
     */
    public void init(Activity activity) {
        this.activity = activity;
        AppUtils.logDebug(logTag, "Creating IAB helper.");
        iabHelper = new IabHelper(this.activity);
        iabHelper.enableDebugLogging(false);
        AppUtils.logDebug(logTag, "Starting setup.");
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            public void onSetupFinished(IabResult result) {
                AppUtils.logDebug(logTag, "Setup finished.");

                // On failure iabReady stays false and no receiver is registered, so destroyHelper
                // later skips unregistering.
                if (!result.isSuccess()) {
                    AppUtils.logDebug(logTag, "Problem setting up in-app billing: " + result);
                    iabReady = false;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                AppUtils.logDebug(logTag, "Setup successful. Querying inventory.");
                try {
                    AppUtils.logDebug(logTag, "Google支付初始化成功");
                    iabReady = true;
                    broadcastReceiver = new IabBroadcastReceiver(IabPayManager.this);
                    // The receiver makes onBroadcastReceived re-query inventory, so purchases made
                    // outside this flow are also resent and consumed.
                    IabPayManager.this.activity.registerReceiver(broadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));
                    // Querying right after setup resumes any unconsumed purchase, or else starts
                    // the stored order.
                    queryInventory();
                } catch (Exception e) {
                    AppUtils.logDebug(logTag, "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }


    //获取商品金额，未就绪时返回 "USD"
    public String getLocalPrice(String productId, OneWayStringCallback callback) {
        try {
            return iabHelper != null && iabReady ? this.iabHelper.getSkuPrice(productId, callback) : "USD";
        } catch (Exception e) {
            e.printStackTrace();
            return "USD";
        }
    }

    //查询库存
    public void queryInventory() {
        try {
            // Does nothing when setup is unfinished or another async call is running; no retry is
            // scheduled.
            if (iabHelper.isSetupDone()) {
                if (iabHelper.isAsyncInProgress()) {
                } else {
                    iabHelper.queryInventoryAsync(inventoryListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logDebug(logTag, "Error launching purchase flow. Another async operation in progress.");
        }
    }

    /**
     * Clears the helper's async-in-progress flag so the next async call is not rejected with
     * AsyncInProgressException.
     */
    public void flushAsync() {
        if (iabHelper != null) iabHelper.flagEndAsync();
    }

    //商品购买
    public void launchPurchase(String productId, String payInfo) {
        try {
            if (iabHelper != null) {
                // The flag is cleared first so an earlier unfinished call cannot block the
                // purchase; payInfo becomes the developer payload that the inventory listener
                // later parses.
                iabHelper.flagEndAsync();
            }
            iabHelper.launchPurchaseFlow(activity, productId, 10001, purchaseListener, payInfo);
        } catch (IabHelper.AsyncInProgressException e) {
            AppUtils.logDebug(logTag, "Error launching purchase flow. Another async operation in progress.");
        }

    }


    //商品消耗
    public void consumePurchase(String purchaseData, String signature) {
        try {
            AppUtils.logDebug(logTag, "googleConsume===purchaseData==" + purchaseData + "\nsignature==" + signature);
            Purchase purchase = new Purchase("inapp", purchaseData, signature);
            iabHelper.consumeAsync(purchase, consumeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public IabPayManager() {
    }


    /**
     * Unlike queryInventory, this checks neither setup state nor the in-progress flag; a busy
     * helper only logs.
     */
    @Override
    public void onBroadcastReceived() {
        AppUtils.logDebug(logTag, "Received broadcast notification. Querying inventory.");
        try {
            iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.AsyncInProgressException e) {
            AppUtils.logDebug(logTag, "Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * The receiver is unregistered through the passed activity, which also replaces the stored
     * one; disposal then nulls the helper so pending listeners return early.
     */
    public void destroyHelper(Activity activity) {
        if (broadcastReceiver != null) {
            this.activity = activity;
            this.activity.unregisterReceiver(broadcastReceiver);
        }
        Log.d(logTag, "Destroying helper.");
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Asks the order server for an order id for the pending purchase; on success it stores the id
     * in UserInfo and starts the purchase flow with that UserInfo as payload.
     */
    private void requestOrderNumber(String serverId, String roleId, String payId, String orderMoney, final String productId, final String extra) {
        String networkTypeName = NetworkUtils.getNetworkTypeName();
        SharedPrefsUtils.getInstance(activity);
        String localUid = (String) SharedPrefsUtils.getValue(activity, "loginUid", "");
        long time = System.currentTimeMillis();
        // Seconds since the epoch, truncated: 5999 ms gives 5.
        int purchaseTimes = (int) (time / 1000);
        int versionCode = AppUtils.getVersionCode(activity);
        String createTime = purchaseTimes + "";
        AppUtils.logDebug(logTag, "purchaseTimes" + purchaseTimes);
        // LinkedHashMap keeps insertion order, so the signed string always lists keys in the order
        // they are put here.
        orderParams = new LinkedHashMap<String, String>();
        orderParams.put("uid", localUid);
        orderParams.put("gameId", gameId + "");
        orderParams.put("channel", channel);
        orderParams.put("serverId", serverId);
        orderParams.put("roleId", roleId);
        orderParams.put("productId", payId);
        orderParams.put("price", orderMoney);
        orderParams.put("createTime", createTime);
        //遍历map，一个个的取出来
        orderKeys = new ArrayList<String>();
        for (String key : orderParams.keySet()) {
            orderKeys.add(key);
        }
        //字符串拼接
        StringBuffer buffer = new StringBuffer();
        // Builds "key=value&" for each key, keeping the trailing '&': {uid=7, gameId=3} gives
        // "uid=7&gameId=3&", to which appKey is appended before md5.
        for (int i = 0; i < orderKeys.size(); i++) {
            String key = orderKeys.get(i);
            String value = orderParams.get(key);
            buffer.append(key + "=" + value + "&");
        }
        String getOrderNumberUrl = com.obriBex.sdk.config.SdkConfig.createOrderUrl;
        AppUtils.logDebug(logTag, "getOrderNumber:===" + buffer.toString());
        String orderNumberMd5 = CommonUtils.md5(buffer.toString() + SdkConfig.appKey);
        AppUtils.logDebug(logTag, "orderNumMd5:===" + orderNumberMd5);
        AppUtils.logDebug(logTag, "getOrderNumberUrl:===" + getOrderNumberUrl);
        // The body repeats every signed field plus sign, and adds version, networkType and extra,
        // which are not part of the signature.
        RequestParams rp = new RequestParams(getOrderNumberUrl);
        rp.addHeader("Content-Type", "application/x-www-form-urlencoded");

        rp.addBodyParameter("uid", localUid);
        rp.addBodyParameter("gameId", gameId + "");
        rp.addBodyParameter("channel", channel);
        rp.addBodyParameter("serverId", serverId);
        rp.addBodyParameter("roleId", roleId);
        rp.addBodyParameter("productId", payId);
        rp.addBodyParameter("price", orderMoney);
        rp.addBodyParameter("createTime", createTime);
        rp.addBodyParameter("sign", orderNumberMd5);
        rp.addBodyParameter("version", versionCode + "");
        rp.addBodyParameter("networkType", networkTypeName);
        rp.addBodyParameter("extra", extra);
        org.xutils.x.http().post(rp, new Callback.CommonCallback<String>() {

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.logDebug(logTag, "getOrderNumber_ex:===" + ex.toString());
                LoadingDialog.dismissLoading();
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    AppUtils.logDebug(logTag, "jsonObject:===" + jsonObject);
                    // The code must be a JSON integer; any other type throws ClassCastException,
                    // which the catch below prints.
                    int retCode = (Integer) jsonObject.get("code");
                    String message = (String) jsonObject.get("msg");
                    if (retCode == 0) {
                        // The order id is stored in UserInfo before serialising it, so the
                        // purchase payload carries the orderId that the inventory listener reads
                        // back.
                        String orderNum = ((JSONObject) jsonObject.get("data")).getString("orderId");
                        UserInfo.getUserinfoInstance().setOrderId(orderNum);
                        LoadingDialog.dismissLoading();

                        String payInfoJson = GsonUtils.toJson(UserInfo.getUserinfoInstance());
                        AppUtils.logDebug(logTag, "payInfo====" + payInfoJson);
                        IabPayManager.getInstance().launchPurchase(productId, payInfoJson);

                    } else {
                        AppUtils.logDebug(logTag, "message:===" + message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // On every success response, parsed or not, the order-in-progress flag is
                    // cleared and the dialog closed 1500 ms later; onError only closes the dialog.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            SdkConfig.orderInProgress = false;
                            LoadingDialog.dismissLoading();
                        }
                    }, 1500);
                }
            }
        });
    }

    /**
     * Reports one owned purchase to the repair URL, or to completeOrderUrl when that is empty. Any
     * parsed response consumes the purchase, and code 0 also records analytics first. On a network
     * error the purchase is not consumed, so the next inventory query sends it again.
     */
    public void repairOrder(final Activity activity, final String orderMoney, final String orderNumber,
                            final String sourceOrderId, final String purchaseTimes, final String purchaseData, final String dataSignature,
                            final String serverId, final String roleId, final Purchase purchase, final String localUid, final IndexedStringCallback callback) {

        final String networkTypeName = NetworkUtils.getNetworkTypeName();
        final int versionCode = AppUtils.getVersionCode(activity);
        repairOrderUrl = com.obriBex.sdk.config.SdkConfig.repairOrder;
        if (TextUtils.isEmpty(repairOrderUrl)) {
            repairOrderUrl = com.obriBex.sdk.config.SdkConfig.completeOrderUrl;
        }
        // Normalises the millisecond time string without exponent notation: "1.2E+12" becomes
        // "1200000000000"; a non-numeric value throws to the caller.
        String payTime = new BigDecimal(purchaseTimes).toPlainString();
        AppUtils.logDebug(logTag, "purchaseTimes" + payTime);
        orderParams = new LinkedHashMap<String, String>();
        orderParams.put("uid", localUid);
        orderParams.put("gameId", gameId + "");
        orderParams.put("channel", channel);
        orderParams.put("serverId", serverId);
        orderParams.put("roleId", roleId);
        orderParams.put("orderId", orderNumber);
        orderParams.put("sourceOrderId", sourceOrderId);
        orderParams.put("payTime", payTime);
        //遍历map，一个个的取出来
        orderKeys = new ArrayList<String>();
        for (String key : orderParams.keySet()) {
            orderKeys.add(key);
        }
        //字符串拼接
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < orderKeys.size(); i++) {
            String key = orderKeys.get(i);
            String value = orderParams.get(key);
            buffer.append(key + "=" + value + "&");
        }
        // Signed in the same way as requestOrderNumber, over uid, gameId, channel, serverId,
        // roleId, orderId, sourceOrderId and payTime; packageName, purchase data, signature,
        // version and networkType travel unsigned.
        String orderMd5 = CommonUtils.md5(buffer.toString() + SdkConfig.appKey);
        AppUtils.logDebug(logTag, "params:====" + buffer.toString());
        AppUtils.logDebug(logTag, "MD5_sign:====" + orderMd5);
        AppUtils.logDebug(logTag, "repairOrderUrl===" + repairOrderUrl);
        AppUtils.logDebug(logTag, "inapp_purchase_data===" + purchaseData);
        AppUtils.logDebug(logTag, "inapp_data_signature===" + dataSignature);
        RequestParams rp = new RequestParams(repairOrderUrl);
        rp.addHeader("Content-Type", "application/x-www-form-urlencoded");
        rp.addBodyParameter("uid", localUid);
        rp.addBodyParameter("gameId", gameId + "");
        rp.addBodyParameter("channel", channel);
        rp.addBodyParameter("serverId", serverId);
        rp.addBodyParameter("roleId", roleId);
        rp.addBodyParameter("orderId", orderNumber);
        rp.addBodyParameter("sourceOrderId", sourceOrderId);
        rp.addBodyParameter("payTime", payTime);
        rp.addBodyParameter("sign", orderMd5);
        rp.addBodyParameter("packageName", activity.getPackageName());
        rp.addBodyParameter("inAppPurchaseData", purchaseData);
        rp.addBodyParameter("inAppDataSignature", dataSignature);
        rp.addBodyParameter("version", versionCode + "");
        rp.addBodyParameter("networkType", networkTypeName);

        org.xutils.x.http().post(rp, new Callback.CommonCallback<String>() {

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.logDebug(logTag, "ex===" + ex.toString());
                ex.printStackTrace();
                LoadingDialog.dismissLoading();
                ToastUtil.showToast(activity, R.string.sdk_network_fail2);
                // Hands every request field and the error text to SdkManager, so the failed call
                // can be reported.
                SdkManager.getInstance().reportConnectionFailure(repairOrderUrl, localUid, gameId + "", channel, serverId, roleId, orderNumber,
                        sourceOrderId, payTime, orderMd5, activity.getPackageName(), purchaseData, dataSignature,
                        versionCode + "", ex.toString());
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String response) {
                AppUtils.logDebug(logTag, "result===" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = (Integer) jsonObject.get("code");
                    if (code == 0) {
                        String message = jsonObject.optString("message");
                        AppUtils.logDebug(logTag, "code===" + code + "message===" + message);
                        AppUtils.logDebug(logTag, "补单成功");

                        // Analytics runs inside the same try as consumption, so an exception in
                        // tracking skips the consume call.
                        try {
                            String roleLevel = UserInfo.getUserinfoInstance().getRoleLevel();
                            AnalyticsTracker.getInstance(activity).trackPayUser(localUid, serverId, roleLevel, roleId);
                            AnalyticsTracker.getInstance(activity).trackRevenue(localUid, serverId, sourceOrderId,
                                    roleLevel, orderMoney, orderNumber, roleId);
                            // The flag is cleared first so a stale in-progress state does not make
                            // consumeAsync throw; the result arrives in consumeListener.
                            flushAsync();
                            iabHelper.consumeAsync(purchase, consumeListener);
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    } else {
                        try {
                            // A non-zero code also consumes, so a purchase the server rejects is
                            // not resent by later inventory queries.
                            flushAsync();
                            iabHelper.consumeAsync(purchase, consumeListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AppUtils.logDebug(logTag, "补单失败code==" + code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    LoadingDialog.dismissLoading();


                }
            }
        });
    }
}
