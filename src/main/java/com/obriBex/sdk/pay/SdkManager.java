/*
 * Serves as the game's entry point to an SDK: it initializes the HTTP library, config and
 * analytics, opens the login screen, and turns Google in-app billing results into server calls.
 * Results with request code 10001 are parsed from the purchase JSON and its developer payload.
 * They are then sent either to the complete-order endpoint through completeOrder or to the cancel
 * endpoint through cancelOrder. Both requests are signed by joining their fields in insertion
 * order as key=value& and hashing them with the app key. When completeOrder cannot reach the
 * server, reportConnectionFailure posts a JSON diagnostic to a log endpoint. The instance is a
 * lazily created singleton whose order fields are overwritten on each call.
 */
package com.obriBex.sdk.pay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obriBex.sdk.Javabean.UserInfo;
import com.obriBex.sdk.LoginSDKActivity;
import com.obriBex.sdk.R;
import com.obriBex.sdk.f.IndexedStringCallback;
import com.obriBex.sdk.config.ConfigManager;
import com.obriBex.sdk.config.IabPayManager;
import com.obriBex.sdk.dialog.LoadingDialog;
import com.obriBex.sdk.floatview.FloatView;
import com.obriBex.sdk.util.AnalyticsTracker;
import com.obriBex.sdk.util.AppUtils;
import com.obriBex.sdk.util.CommonUtils;
import com.obriBex.sdk.util.NetworkUtils;
import com.obriBex.sdk.util.SdkConfig;
import com.obriBex.sdk.util.SharedPrefsUtils;
import com.obriBex.sdk.util.ToastUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SdkManager {
    public static boolean enabled = true;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SdkManager instance;
    private final String logTag = SdkConfig.logTag;
    /**
     * Both managers are fetched once when the singleton is built; init, onActivityResult,
     * completeOrder and release all go through these references.
     */
    private IabPayManager iabPayManager = IabPayManager.getInstance();
    private ConfigManager configManager = ConfigManager.getInstance();
    private String appKey = SdkConfig.appKey;
    /**
     * gameCode and payChannel are copied from SdkConfig at construction and go into both signed
     * requests as gameId and channel.
     */
    private String gameCode = SdkConfig.gameCode;
    private String channelCode = SdkConfig.channelCode;
    private String payChannel = SdkConfig.payChannel;
    /**
     * Scratch state that each signing step rebuilds; paramMap is a LinkedHashMap so iteration
     * follows insertion order, which the signed string depends on.
     */
    List<String> paramKeys;
    Map<String, String> paramMap;
    /**
     * Kept as a field so the completeOrder error callback can pass the endpoint to
     * reportConnectionFailure.
     */
    private String completeOrderUrl;
    private String optorId = "";
    private String serverId = "";
    private String userId = "";
    private String roleId = "";
    /**
     * Refreshed from UserInfo whenever a purchase result arrives, so all three purchase outcomes
     * cancel that order.
     */
    private String orderId = "";
    private String price = "";
    /**
     * Set from UserInfo in onActivityResult and reported as productid by reportConnectionFailure.
     */
    private String payId = "";
    /**
     * Overwritten by every cancel or complete request with that request's MD5 signature.
     */
    private String sign = "";

    /**
     * Stored as fields so the catch block in onActivityResult can still put the raw values into
     * the cancel message when parsing fails partway.
     */
    private String purchaseData;
    private String dataSignature;
    private int counter = 0;
    private Map<String, Integer> counts = new HashMap<String, Integer>();
    Timer timer;


    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    /**
     * Runs on the UI thread. xUtils must be initialized with the Application before any x.http()
     * call in this class, so init has to precede payment handling. An exception in one step skips
     * the steps after it and is only printed.
     */
    public void init(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    x.Ext.init((Application) activity.getApplicationContext());
                    configManager.init(activity);
                    AnalyticsTracker.getInstance(activity).trackStartUp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 启动登陆界面
     *
     * @param activity    主activity
     * @param webClientId google web client id,谷歌登陆才需要
     * @param permissions 获取权限（需要向用户申请）
     */
    public void startLoginActivity(final Activity activity, final String webClientId, final String... permissions) {
        // Posting to the UI thread lets this be called from any thread; the web client id and
        // permission names reach LoginSDKActivity as the googleWebId and getPermissions extras.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, LoginSDKActivity.class);
                intent.putExtra("googleWebId", webClientId);
                intent.putExtra("getPermissions", permissions);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * 在主界面的onActivityResult中调用
     *
     * @param activity    主activity
     * @param requestCode onActivityResult参数
     * @param resultCode  onActivityResult参数
     * @param data        onActivityResult参数
     * @param callback    callback回调
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, IndexedStringCallback callback) {
        // Result code 998 forwards the gameUrl extra to the game under code 999; this check
        // ignores the request code and does not stop the checks below.
        if (resultCode == 998) {
            callback.onResult(999, data.getStringExtra("gameUrl"));
        }
        // Request code 997 is handed to the config manager before the generic helper forwarding
        // below.
        if (requestCode == 997) {
            configManager.handleActivityResult(requestCode, resultCode, data);
        }

        if (configManager != null && configManager.helper != null) {
            // Pass on the activity result to the helper for handling
            configManager.helper.onActivityResult(requestCode, resultCode, data);
        }
        // 10001 is the request code handled here as a Google purchase result.
        if (requestCode == 10001) {
            orderId = UserInfo.getUserinfoInstance().getOrderId();
            if (resultCode == Activity.RESULT_OK) {
                try {
                    purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    // The purchase JSON must contain productId, orderId, purchaseTime and
                    // developerPayload; getString throws if any is missing, which lands in the
                    // catch and cancels the order.
                    JSONObject jsonPayInfo = new JSONObject(purchaseData);
                    jsonPayInfo.getString("productId");
                    String googleOrderId = jsonPayInfo.getString("orderId");
                    String purchaseTime = jsonPayInfo.getString("purchaseTime");
                    String developerPayload = jsonPayInfo.getString("developerPayload");
                    // The developer payload is a nested JSON string; its orderId is the SDK order,
                    // separate from googleOrderId, and its user, server and role ids are what get
                    // sent, shadowing the fields of the same names.
                    JSONObject jsonDeveloperPayload = new JSONObject(developerPayload);
                    String order = jsonDeveloperPayload.getString("orderId");
                    String orderMoney = jsonDeveloperPayload.getString("orderMoney");
                    String roleId = jsonDeveloperPayload.getString("roleId");
                    String serverId = jsonDeveloperPayload.getString("serverId");
                    String userId = jsonDeveloperPayload.getString("userId");
                    optorId = UserInfo.getUserinfoInstance().getOptorId();
                    payId = UserInfo.getUserinfoInstance().getPayId();
                    // completeOrder can also throw synchronously, for example on a non-numeric
                    // purchaseTime, and that too leads to cancellation through the catch.
                    completeOrder(activity, orderMoney, order, googleOrderId, purchaseTime, purchaseData, dataSignature, serverId, roleId, userId, callback);
                } catch (Exception e) {
                    // The cancel message carries the exception text plus the raw purchase data and
                    // signature for the server side.
                    String errorMessage = "GOOGLE pay error:" + e.toString() + "\n"
                            + "purchaseData==" + purchaseData + "\n"
                            + "dataSignature==" + dataSignature;
                    cancelOrder(activity, orderId, errorMessage);
                    e.printStackTrace();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    // RESULT_CANCELED means the billing flow was backed out of; the order is
                    // cancelled with a fixed message.
                    cancelOrder(activity, orderId, "GOOGLE pay cancel");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    AppUtils.logDebug(logTag, "GOOGLE支付失败");
                    // Any other result code is treated as a failed payment and cancelled with its
                    // own fixed message.
                    cancelOrder(activity, orderId, "GOOGLE pay fail");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports a cancelled or failed payment to the cancel endpoint and only logs the reply; the
     * game's callback is not invoked from here. The uid comes from shared preferences under
     * loginUid and defaults to an empty string.
     */
    private void cancelOrder(final Activity activity, final String orderId, String msg) {
        String cancelUrl = com.obriBex.sdk.config.SdkConfig.cancelOrderUrl;
        // Whole seconds since the epoch, for example 1234567890123 ms becomes 1234567890.
        int cancelTime = (int) (System.currentTimeMillis() / 1000L);
        SharedPrefsUtils prefs = SharedPrefsUtils.getInstance(activity);
        final String uid = (String) prefs.getValue(activity, "loginUid", "");
        final int verCode = AppUtils.getVersionCode(activity);
        serverId = UserInfo.getUserinfoInstance().getServerId();
        userId = UserInfo.getUserinfoInstance().getUserId();
        roleId = UserInfo.getUserinfoInstance().getRoleId();

        // 签名：按插入顺序拼接 key=value&，再加 appKey 取 MD5
        paramMap = new LinkedHashMap<String, String>();
        paramMap.put("uid", uid);
        paramMap.put("gameId", gameCode + "");
        paramMap.put("channel", payChannel);
        paramMap.put("orderId", orderId);
        paramMap.put("cancelTime", cancelTime + "");
        paramMap.put("msg", msg);
        // Copying the keys into a list keeps the LinkedHashMap's insertion order for the loop
        // below.
        paramKeys = new ArrayList<>();
        for (String key : paramMap.keySet()) {
            paramKeys.add(key);
        }

        // For uid 7, gameId g, channel c, orderId o, cancelTime 100 and msg m, the loop builds
        // uid=7&gameId=g&channel=c&orderId=o&cancelTime=100&msg=m& with the trailing ampersand
        // kept and values not URL-encoded; appKey is appended before hashing.
        StringBuffer params = new StringBuffer();
        for (int i = 0; i < paramKeys.size(); i++) {
            String key = paramKeys.get(i);
            params.append(key + "=" + paramMap.get(key) + "&");
        }

        sign = CommonUtils.md5(params.toString() + SdkConfig.appKey);
        AppUtils.logDebug(logTag, "params:====" + params.toString());
        AppUtils.logDebug(logTag, "MD5_sign:====" + sign);

        AppUtils.logDebug(logTag, "cancelorderUrl===" + cancelUrl);
        // The body fields must carry the same values as the signed string; version is sent but is
        // not part of the signature.
        org.xutils.http.RequestParams requestParams = new org.xutils.http.RequestParams(cancelUrl);
        requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
        requestParams.addBodyParameter("uid", uid);
        requestParams.addBodyParameter("gameId", gameCode + "");
        requestParams.addBodyParameter("channel", payChannel);
        requestParams.addBodyParameter("orderId", orderId);
        requestParams.addBodyParameter("cancelTime", cancelTime + "");
        requestParams.addBodyParameter("msg", msg);
        requestParams.addBodyParameter("sign", sign);
        requestParams.addBodyParameter("version", verCode + "");
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                AppUtils.logDebug(logTag, "result===" + result);
                try {
                    JSONObject jo = new JSONObject(result);
                    // get returns an Object, and the cast works only when the parser produced an
                    // Integer; any failure is just printed, since the reply is only logged.
                    int code = (int) jo.get("code");
                    final String message = jo.optString("message");
                    AppUtils.logDebug(logTag, "code===" + code + "message===" + message);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.logDebug(logTag, ex.getMessage());
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Sends a Google purchase to the complete-order endpoint and reports back through callback.
     * Code 0 with a non-empty message consumes the purchase, tracks revenue and calls onResult. A
     * non-zero code consumes the purchase and calls onStatus with that code. A network error calls
     * onStatus with -1. Code 0 with an empty message triggers no callback and no consumption.
     */
    public void completeOrder(final Activity activity, final String orderMoney, final String order, final String googleOrderId, String purchaseTime, final String purchaseData, final String dataSignature, final String serverId, final String roleId, final String userId, final IndexedStringCallback callback) {
        String networkType = NetworkUtils.getNetworkTypeName();
        completeOrderUrl = com.obriBex.sdk.config.SdkConfig.completeOrderUrl;
        final int verCode = AppUtils.getVersionCode(activity);
        // purchaseTime is a millisecond timestamp string; toPlainString keeps it free of exponent
        // form, so 1.5E12 becomes 1500000000000, and a non-numeric value throws
        // NumberFormatException to the caller.
        final String payTime = new BigDecimal(purchaseTime).toPlainString();

        // 签名：按插入顺序拼接 key=value&，再加 appKey 取 MD5
        paramMap = new LinkedHashMap<String, String>();
        // The uid here is the payload's userId, whereas cancelOrder uses the loginUid preference.
        paramMap.put("uid", userId);
        paramMap.put("gameId", gameCode + "");
        paramMap.put("channel", payChannel);
        paramMap.put("serverId", serverId);
        paramMap.put("roleId", roleId);
        paramMap.put("orderId", order);
        paramMap.put("sourceOrderId", googleOrderId);
        paramMap.put("payTime", payTime);
        paramKeys = new ArrayList<>();
        for (String key : paramMap.keySet()) {
            paramKeys.add(key);
        }

        // Builds the signed string the same way as cancelOrder, but over uid, gameId, channel,
        // serverId, roleId, orderId, sourceOrderId and payTime in that order.
        StringBuffer params = new StringBuffer();
        for (int i = 0; i < paramKeys.size(); i++) {
            String key = paramKeys.get(i);
            params.append(key + "=" + paramMap.get(key) + "&");
        }

        sign = CommonUtils.md5(params.toString() + SdkConfig.appKey);

        // packageName, the raw purchase data, its signature, version and networkType go into the
        // body but stay outside the signed string.
        org.xutils.http.RequestParams requestParams = new org.xutils.http.RequestParams(completeOrderUrl);
        requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
        requestParams.addBodyParameter("uid", userId);
        requestParams.addBodyParameter("gameId", gameCode + "");
        requestParams.addBodyParameter("channel", payChannel);
        requestParams.addBodyParameter("serverId", serverId);
        requestParams.addBodyParameter("roleId", roleId);
        requestParams.addBodyParameter("orderId", order);
        requestParams.addBodyParameter("sourceOrderId", googleOrderId);
        requestParams.addBodyParameter("payTime", payTime);
        requestParams.addBodyParameter("sign", sign);
        requestParams.addBodyParameter("packageName", activity.getPackageName());
        requestParams.addBodyParameter("inAppPurchaseData", purchaseData);
        requestParams.addBodyParameter("inAppDataSignature", dataSignature);
        requestParams.addBodyParameter("version", verCode + "");
        requestParams.addBodyParameter("networkType", networkType);

        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    int code = (int) jo.get("code");
                    // Code 0 means the server accepted the order; the callback fires only if the
                    // server also returned a message.
                    if (code == 0) {
                        String message = jo.optString("message");
                        AppUtils.logDebug(logTag, "code==" + code + "message==" + message);
                        if (!TextUtils.isEmpty(message)) {
                            // Consumption runs only after the server replies, so the purchase is
                            // marked as used on the billing side once its result is known.
                            iabPayManager.flushAsync();
                            iabPayManager.consumePurchase(purchaseData, dataSignature);
                            final String roleLevel = UserInfo.getUserinfoInstance().getRoleLevel();

                            // roleLevel comes from UserInfo, while the ids come from the developer
                            // payload captured in this request.
                            AnalyticsTracker.getInstance(activity).trackPayUser(userId, serverId, roleLevel, roleId);
                            AnalyticsTracker.getInstance(activity).trackRevenue(userId, serverId, googleOrderId, roleLevel, orderMoney, order, roleId);

                            callback.onResult(code, message);
                        }
                    } else {
                        // A rejected order is consumed too, and the game receives the server's
                        // code through onStatus.
                        iabPayManager.flushAsync();
                        iabPayManager.consumePurchase(purchaseData, dataSignature);
                        callback.onStatus(code, "pay fail");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.logDebug(logTag, "ex===" + ex.toString());
                // On a network failure the loading dialog is dismissed and a toast shown before
                // the diagnostic is posted and -1 is returned to the game.
                LoadingDialog.dismissLoading();
                ToastUtil.showToast(activity, R.string.sdk_network_fail2);
                reportConnectionFailure(completeOrderUrl, userId, gameCode + "", payChannel,
                        serverId, roleId, order, googleOrderId, payTime,
                        sign, activity.getPackageName(), purchaseData, dataSignature, verCode + "", ex.toString());
                callback.onStatus(-1, "pay fail");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Formats epoch milliseconds as year-month-day in the default time zone;
     * reportConnectionFailure uses it for its daily sign value.
     */
    public static String formatDate(long time) {
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(date);
    }


    /**
     * Posts a JSON diagnostic for a failed order request to the log endpoint. Request fields are
     * nested under params and the network type and operator under network. The reply and any HTTP
     * error are ignored, and JSON errors are only printed. productid and price are taken from the
     * instance fields rather than from the arguments.
     */
    public void reportConnectionFailure(String api, String userId, String gameID,
                                        String paysource, String serverId, String roleId, String ordernum,
                                        String googleOrderId, String payTime, String sign,
                                        String packageName, String inAppPurchaseData,
                                        String inAppDataSignature, String versionCode, String exception) {
        String logUrl = com.obriBex.sdk.config.SdkConfig.logUrl;
        String operator = NetworkUtils.getNetworkDetails();
        String type = NetworkUtils.getNetworkTypeName();
        AppUtils.logDebug(logTag, "运营商:" + operator + "网络状态：" + type);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "connection failed");
            jsonObject.put("msg", "");
            jsonObject.put("api", api);
            // ts is in epoch milliseconds, while the cancel request uses seconds.
            jsonObject.put("ts", System.currentTimeMillis());

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("gameID", gameID);
            jsonParams.put("packageName", packageName);
            jsonParams.put("serverId", serverId);
            jsonParams.put("userid", userId);
            jsonParams.put("roleId", roleId);
            jsonParams.put("ordernum", ordernum);
            // status is always the string 1 for these connection-failure reports.
            jsonParams.put("status", "1");
            jsonParams.put("paysource", paysource);
            jsonParams.put("sourceOrderId", googleOrderId);
            jsonParams.put("productid", payId);
            jsonParams.put("price", price);
            jsonParams.put("payTime", payTime);
            jsonParams.put("versionCode", versionCode);
            jsonParams.put("sign", sign);
            jsonParams.put("inAppPurchaseData", inAppPurchaseData);
            jsonParams.put("inAppDataSignature", inAppDataSignature);
            jsonParams.put("exception", exception);


            JSONObject jsonNetwork = new JSONObject();
            jsonNetwork.put("type", type);
            jsonNetwork.put("operator", operator);

            jsonObject.put("params", jsonParams);
            jsonObject.put("network", jsonNetwork);
            RequestParams requestParams = new RequestParams(logUrl);
            requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // The sign value is a fixed prefix plus today's date from formatDate, so it changes
            // per day and does not depend on the content.
            requestParams.addBodyParameter("sign", "Android_moyu" + formatDate(System.currentTimeMillis()));

            requestParams.addBodyParameter("content", jsonObject.toString());
            x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void onStart(Activity activity) {
    }

    public void onEvent(Activity activity, String event, String... params) {
    }

    public void onResume() {

    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy(Activity activity) {

    }


    /**
     * The float view is destroyed only while the activity is non-null and not finishing; the
     * billing helper is released in every case.
     */
    public void release(final Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            FloatView.getInstance(activity).destroy();
        }
        iabPayManager.destroyHelper(activity);
    }
}
