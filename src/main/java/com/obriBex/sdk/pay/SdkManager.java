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
    private static SdkManager instance;
    private final String logTag = SdkConfig.logTag;
    private IabPayManager iabPayManager = IabPayManager.getInstance();
    private ConfigManager configManager = ConfigManager.getInstance();
    private String appKey = SdkConfig.appKey;
    private String gameCode = SdkConfig.gameCode;
    private String channelCode = SdkConfig.channelCode;
    private String payChannel = SdkConfig.payChannel;
    List<String> paramKeys;
    Map<String, String> paramMap;
    private String completeOrderUrl;
    private String optorId = "";
    private String serverId = "";
    private String userId = "";
    private String roleId = "";
    private String orderId = "";
    private String price = "";
    private String payId = "";
    private String sign = "";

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
        if (resultCode == 998) {
            callback.onResult(999, data.getStringExtra("gameUrl"));
        }
        if (requestCode == 997) {
            configManager.handleActivityResult(requestCode, resultCode, data);
        }

        if (configManager != null && configManager.helper != null) {
            // Pass on the activity result to the helper for handling
            configManager.helper.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 10001) {
            orderId = UserInfo.getUserinfoInstance().getOrderId();
            if (resultCode == Activity.RESULT_OK) {
                try {
                    purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    JSONObject jsonPayInfo = new JSONObject(purchaseData);
                    jsonPayInfo.getString("productId");
                    String googleorderId = jsonPayInfo.getString("orderId");
                    String purchaseTime = jsonPayInfo.getString("purchaseTime");
                    String developerPayload = jsonPayInfo.getString("developerPayload");
                    JSONObject jsonDeveloperPayload = new JSONObject(developerPayload);
                    String order = jsonDeveloperPayload.getString("orderId");
                    String orderMoney = jsonDeveloperPayload.getString("orderMoney");
                    String roleId_ = jsonDeveloperPayload.getString("roleId");
                    String serverId = jsonDeveloperPayload.getString("serverId");
                    String userId_ = jsonDeveloperPayload.getString("userId");
                    optorId = UserInfo.getUserinfoInstance().getOptorId();
                    payId = UserInfo.getUserinfoInstance().getPayId();
                    completeOrder(activity, orderMoney, order, googleorderId, purchaseTime, purchaseData, dataSignature, serverId, roleId_, userId_, callback);
                } catch (Exception e) {
                    String errorMessage_ = "GOOGLE pay error:" + e.toString() + "\n"
                            + "purchaseData==" + purchaseData + "\n"
                            + "dataSignature==" + dataSignature;
                    cancelOrder(activity, orderId, errorMessage_);
                    e.printStackTrace();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    String cancelMessage_ = "GOOGLE pay cancel";
                    cancelOrder(activity, orderId, cancelMessage_);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    AppUtils.logDebug(logTag, "GOOGLE支付失败");
                    String errorMessage1_ = "GOOGLE pay fail";
                    cancelOrder(activity, orderId, errorMessage1_);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void cancelOrder(final Activity activity, final String orderId2, String exception) {
        String cancelUrl = com.obriBex.sdk.config.SdkConfig.cancelOrderUrl;
        int cancelTime = (int) (System.currentTimeMillis() / 1000L);
        SharedPrefsUtils instance = SharedPrefsUtils.getInstance(activity);
        final String uid = (String) instance.getValue(activity, "loginUid", "");
        final int verCode = AppUtils.getVersionCode(activity);
        serverId = UserInfo.getUserinfoInstance().getServerId();
        userId = UserInfo.getUserinfoInstance().getUserId();
        roleId = UserInfo.getUserinfoInstance().getRoleId();

        // 签名：按插入顺序拼接 key=value&，再加 appKey 取 MD5
        paramMap = new LinkedHashMap<String, String>();
        paramMap.put("uid", uid);
        paramMap.put("gameId", gameCode + "");
        paramMap.put("channel", payChannel);
        paramMap.put("orderId", orderId2);
        paramMap.put("cancelTime", cancelTime + "");
        paramMap.put("msg", exception);
        paramKeys = new ArrayList<>();
        for (String key : paramMap.keySet()) {
            paramKeys.add(key);
        }

        StringBuffer params = new StringBuffer();
        for (int i = 0; i < paramKeys.size(); i++) {
            String key = paramKeys.get(i);
            params.append(key + "=" + paramMap.get(key) + "&");
        }

        String SIGN = params.toString() + SdkConfig.appKey;
        sign = CommonUtils.md5(SIGN);
        AppUtils.logDebug(logTag, "params:====" + params.toString());
        AppUtils.logDebug(logTag, "MD5_sign:====" + sign);

        AppUtils.logDebug(logTag, "cancelorderUrl===" + cancelUrl);
        org.xutils.http.RequestParams requestParams = new org.xutils.http.RequestParams(cancelUrl);
        requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
        requestParams.addBodyParameter("uid", uid);
        requestParams.addBodyParameter("gameId", gameCode + "");
        requestParams.addBodyParameter("channel", payChannel);
        requestParams.addBodyParameter("orderId", orderId2);
        requestParams.addBodyParameter("cancelTime", cancelTime + "");
        requestParams.addBodyParameter("msg", exception);
        requestParams.addBodyParameter("sign", sign);
        requestParams.addBodyParameter("version", verCode + "");
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                AppUtils.logDebug(logTag, "result===" + result);
                try {
                    JSONObject jo = new JSONObject(result);
                    int code_ = (int) jo.get("code");
                    final String message_ = jo.optString("message");
                    AppUtils.logDebug(logTag, "code===" + code_ + "message===" + message_);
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

    public void completeOrder(final Activity activity, final String orderMoney, final String order, final String googleorderId, String purchaseTime, final String purchaseData2, final String dataSignature2, final String serverId, final String roleId_, final String userId_, final IndexedStringCallback callback) {
        String netWorkStatus = NetworkUtils.getNetworkTypeName();
        completeOrderUrl = com.obriBex.sdk.config.SdkConfig.completeOrderUrl;
        final int verCode = AppUtils.getVersionCode(activity);
        final String payTime = new BigDecimal(purchaseTime).toPlainString();

        // 签名：按插入顺序拼接 key=value&，再加 appKey 取 MD5
        paramMap = new LinkedHashMap<String, String>();
        paramMap.put("uid", userId_);
        paramMap.put("gameId", gameCode + "");
        paramMap.put("channel", payChannel);
        paramMap.put("serverId", serverId);
        paramMap.put("roleId", roleId_);
        paramMap.put("orderId", order);
        paramMap.put("sourceOrderId", googleorderId);
        paramMap.put("payTime", payTime);
        paramKeys = new ArrayList<>();
        for (String key : paramMap.keySet()) {
            paramKeys.add(key);
        }

        StringBuffer params = new StringBuffer();
        for (int i = 0; i < paramKeys.size(); i++) {
            String key = paramKeys.get(i);
            params.append(key + "=" + paramMap.get(key) + "&");
        }

        String SIGN = params.toString() + SdkConfig.appKey;
        sign = CommonUtils.md5(SIGN);

        org.xutils.http.RequestParams requestParams = new org.xutils.http.RequestParams(completeOrderUrl);
        requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
        requestParams.addBodyParameter("uid", userId_);
        requestParams.addBodyParameter("gameId", gameCode + "");
        requestParams.addBodyParameter("channel", payChannel);
        requestParams.addBodyParameter("serverId", serverId);
        requestParams.addBodyParameter("roleId", roleId_);
        requestParams.addBodyParameter("orderId", order);
        requestParams.addBodyParameter("sourceOrderId", googleorderId);
        requestParams.addBodyParameter("payTime", payTime);
        requestParams.addBodyParameter("sign", sign);
        requestParams.addBodyParameter("packageName", activity.getPackageName().toString());
        requestParams.addBodyParameter("inAppPurchaseData", purchaseData2);
        requestParams.addBodyParameter("inAppDataSignature", dataSignature2);
        requestParams.addBodyParameter("version", verCode + "");
        requestParams.addBodyParameter("networkType", netWorkStatus);

        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    int code_ = (int) jo.get("code");
                    if (code_ == 0) {
                        String message_ = jo.optString("message");
                        AppUtils.logDebug(logTag, "code==" + code_ + "message==" + message_);
                        if (!TextUtils.isEmpty(message_)) {
                            iabPayManager.flushAsync();
                            iabPayManager.consumePurchase(purchaseData2, dataSignature2);
                            final String roleLevel = UserInfo.getUserinfoInstance().getRoleLevel();

                            AnalyticsTracker.getInstance(activity).trackPayUser(userId_, serverId, roleLevel, roleId_);
                            AnalyticsTracker.getInstance(activity).trackRevenue(userId_, serverId, googleorderId, roleLevel, orderMoney, order, roleId_);

                            callback.onResult(code_, message_);
                        }
                    } else {
                        iabPayManager.flushAsync();
                        iabPayManager.consumePurchase(purchaseData2, dataSignature2);
                        callback.onStatus(code_, "pay fail");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.logDebug(logTag, "ex===" + ex.toString());
                LoadingDialog.dismissLoading();
                ToastUtil.showToast(activity, R.string.sdk_network_fail2);
                reportConnectionFailure(completeOrderUrl, userId_, gameCode + "", payChannel,
                        serverId, roleId_, order, googleorderId, payTime,
                        sign, activity.getPackageName().toString(), purchaseData2, dataSignature2, verCode + "", ex.toString());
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

    public static String formatDate(long time) {
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(date);
    }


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
            jsonObject.put("ts", System.currentTimeMillis());

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("gameID", gameID);
            jsonParams.put("packageName", packageName);
            jsonParams.put("serverId", serverId);
            jsonParams.put("userid", userId);
            jsonParams.put("roleId", roleId);
            jsonParams.put("ordernum", ordernum);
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


            JSONObject jsonObject3 = new JSONObject();
            jsonObject3.put("type", type);
            jsonObject3.put("operator", operator);

            jsonObject.put("params", jsonParams);
            jsonObject.put("network", jsonObject3);
            RequestParams requestParams = new RequestParams(logUrl);
            requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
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


    public void release(final Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            FloatView.getInstance(activity).destroy();
        }
        iabPayManager.destroyHelper(activity);
    }
}
