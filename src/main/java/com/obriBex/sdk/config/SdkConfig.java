/*
 * Loads the SDK's server settings from a gateway and builds every endpoint URL from them, keeping
 * the results in static fields for the rest of the SDK. fetchBaseUrl posts the app version code to
 * the gateway with xUtils and, on a response with code 0, stores the hosts and versions and
 * derives the endpoint URLs from platformHost and webUrl. It then checks for a forced update,
 * starts the Adjust and OneSignal id lookups, initialises IabPayManager, and reports to the caller
 * through a StringPairCallback. Network errors are retried on a Handler every two seconds; once
 * the static errorCount passes five, reportConnectionFailure posts a diagnostic record instead.
 */
package com.obriBex.sdk.config;

import static com.obriBex.sdk.util.AppUtils.logDebug;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnDeviceIdsRead;
import com.obriBex.sdk.R;
import com.obriBex.sdk.f.StringPairCallback;
import com.obriBex.sdk.util.AppUtils;
import com.obriBex.sdk.util.NetworkUtils;
import com.obriBex.sdk.util.SharedPrefsUtils;
import com.obriBex.sdk.util.ToastUtil;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SdkConfig {
    /**
     * Filled later by the Adjust callback after a successful gate response; it stays empty until
     * that callback runs.
     */
    public static String googleAdId = "";
    //是否强制升级
    private static boolean forceUpdate = false;
    /**
     * Set from the OneSignal idsAvailable callback, so it can still be empty right after
     * initialisation succeeds.
     */
    public static String oneSignalUserId = "";
    /**
     * Both log strings hold a label plus epoch seconds (milliseconds / 1000, so 12345 ms gives
     * 12).
     */
    private static String gateRequestLog;
    private static String gateSuccessLog;

    /**
     * Copied once, when the class is initialised; a later change to the util SdkConfig tag is not
     * picked up here.
     */
    public static String logTag = com.obriBex.sdk.util.SdkConfig.logTag;

    static String extraInfo = "";

    //网关接口
    public static String gateUrl = "";

    //gateUrl_request_count
    private static int errorCount = 0;

    //拉取到的最新的平台服务器地址
    public static String platformHost = "";
    /**
     * Base for the three web pages (protocol, privacy, forget password), while the API endpoints
     * are built on platformHost instead.
     */
    public static String webUrl = "";
    /**
     * Both versions come from string fields in the gate data and are compared with the app's
     * version code.
     */
    public static int onlineVersion = 0;
    public static int forceUpdateVersion = 0;

    //各个模块的接口地址
    public static String forgetPwdUrl = "";

    //FaceBook登录URL
    public static String facebookLoginUrl = "";
    //FaceBook绑定URL
    public static String facebookBindUrl = "";
    //自动登录URL
    public static String autoLoginUrl = "";
    //上报日志URL
    public static String logUrl = "";

    /**
     * Stored exactly as the gate returns it, with no host prefix added.
     */
    public static String repairOrder = "";

    //游客登录
    public static String guestLoginUrl = "";
    //订单完成
    public static String completeOrderUrl = "";
    //订单取消
    public static String cancelOrderUrl = "";

    //获取H5登录URL
    public static String androidLoginUrl = "";
    //创建订单URL
    public static String createOrderUrl = "";
    /**
     * 绑定第三方平台(fb,google)
     */
    public static String bindPlatformUrl ="";
    /**
     * 创建第三方平台账号
     */
    public static String createPlatformAccountUrl ="";
    /**
     * 通过fb/google登录
     */
    public static String platformLoginUrl ="";
    /**
     * 绑定邮箱
     */
    public static String bindEmailUrl = "";
    //发送绑定邮件验证码
    public static String bindEmailSendCodeUrl = "";
    public static String englishProtocolUrl ="";
    public static String englishPrivacyUrl = "";

    /**
     * Callers learn the result only through callback; on a forced update neither onSuccess nor
     * onFailure is called, and retries reuse the same activity and callback.
     */
    public static void fetchBaseUrl(final Activity activity, final StringPairCallback callback) {
        // Read again on every call, so each retry and the failure report use the current gateway
        // address.
        gateUrl = com.obriBex.sdk.util.SdkConfig.gateUrl;
        final int version = AppUtils.getVersionCode(activity);
        final String packageName = activity.getPackageName();
        logDebug(logTag, "version==" + version);

        long requestTimestampMillis = System.currentTimeMillis();
        gateRequestLog = "开始获取开关接口时间：" + requestTimestampMillis / 1000;

        RequestParams gateParams = new RequestParams(gateUrl);
        // The version code is the only body parameter sent to the gateway.
        gateParams.addBodyParameter("version", "" + version);
        x.http().post(gateParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    logDebug(logTag, "getBaseUrl==" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    // The gate reports success only with code 0; any other code leaves every URL
                    // as it was and reports failure to the callback.
                    if ((int) jsonObject.get("code") == 0) {
                        // A missing or wrongly typed key throws JSONException into the catch; any
                        // fields assigned before that point keep their new values.
                        JSONObject dataObject = (JSONObject) jsonObject.get("data");

                        //获取平台服务器地址
                        platformHost = dataObject.getString("platformHost");

                        // For example, "15" parses to 15, while "1.5" or "" throws
                        // NumberFormatException and initialisation fails.
                        onlineVersion = Integer.parseInt(dataObject.getString("onlineVersion"));

                        forceUpdateVersion = Integer.parseInt(dataObject.getString("forceUpdateVersion"));
                        logUrl = dataObject.getString("logUrl");
                        repairOrder = dataObject.getString("repairOrder");
                        webUrl = dataObject.getString("webUrl");

                        //从缓存里拿到之前的平台地址
                        SharedPrefsUtils.getInstance(activity);
                        String lastPlatformHost = (String) SharedPrefsUtils.getValue(activity, "platformHost", "");
                        logDebug(logTag, "lastPlatformHost==" + platformHost);
                        //判断与缓存中的平台地址，是否和这次获取的地址不一致
                        if (!platformHost.equals(lastPlatformHost)) {
                            logDebug(logTag, "lastPlatformHost!=platformHost");
                            SharedPrefsUtils.getInstance(activity);
                            SharedPrefsUtils.clearDefault(activity);
                        }

                        //缓存本次的平台地址
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "platformHost", platformHost);

                        //FB登录URL
                        facebookLoginUrl = platformHost + "/v2/user/facebookLogin";

                        //FB绑定URL
                        facebookBindUrl = platformHost + "/v2/user/facebookBind";

                        //自动登录URL
                        autoLoginUrl = platformHost + "/v2/user/autoLogin";

                        //游客登录URL
                        guestLoginUrl = platformHost + "/v2/user/guestLogin";

                        //订单完成URL
                        completeOrderUrl = platformHost + "/v2/payment/completeOrder";

                        //获取H5登录URL
                        androidLoginUrl = platformHost + "/v1/user/getAndroidLoginUrl";

                        //创建订单URL
                        createOrderUrl = platformHost + "/v2/payment/createOrder";

                        //绑定第三方平台(fb,google)
                        bindPlatformUrl = platformHost + "/v2/user/bindPlatform";

                        //创建第三方平台账号
                        createPlatformAccountUrl = platformHost + "/v2/user/createPlatformAccount";

                        //通过fb/google登录
                        platformLoginUrl = platformHost + "/v2/user/platformLogin";

                        //绑定邮箱
                        bindEmailUrl = platformHost + "/v2/user/bindEmail";

                        //发送绑定邮件验证码
                        bindEmailSendCodeUrl = platformHost + "/v2/user/bindEmailSendCode";

                        //订单取消
                        cancelOrderUrl = platformHost + "/v2/payment/cancelOrder";

                        englishProtocolUrl = webUrl + "/home/englishProtocal";

                        englishPrivacyUrl = webUrl + "/home/englishPrivacy";

                        //修改密码URL
                        forgetPwdUrl = webUrl + "/home/forget";
                        logDebug(logTag, "FORGETPWD_URL==" + forgetPwdUrl);

                        long successTimestampMillis = System.currentTimeMillis();
                        gateSuccessLog = "成功获取开关接口时间：" + successTimestampMillis / 1000;

                        //判断是不是要更新
                        if (version < forceUpdateVersion) {
                            forceUpdate = true;
                            // 这块是更新
                            updateManager = new UpdateManager(activity, forceUpdateVersion+"", version+"", forceUpdate);
                            updateManager.showUpdateDialog();
                            logDebug(logTag, "版本升級！");
                        }

                        //获取手机广告Id
                        Adjust.getGoogleAdId(activity, new OnDeviceIdsRead() {
                            @Override
                            public void onGoogleAdIdRead(String googleAdId) {
                                logDebug(logTag, "googleAdId==" + googleAdId);
                                SdkConfig.googleAdId = googleAdId;
                            }
                        });

                        //初始化支付管理器
                        IabPayManager.getInstance().init(activity);

                        //绑定user
                        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                            @Override
                            public void idsAvailable(String userId, String registrationId) {
                                logDebug(logTag, "User:" + userId);
                                oneSignalUserId = userId;
                            }
                        });

                        // forceUpdate is static and is only ever set to true here, so once set it
                        // also suppresses onSuccess on later calls.
                        if (!forceUpdate) {
                            callback.onSuccess("初始化成功");
                        }
                    } else {
                        // A non-zero code leaves every URL field at its previous value.
                        callback.onFailure("初始化失败");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onFailure("初始化失败");
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                logDebug(logTag, "getBaseUrl_ex:===" + throwable.toString());
                // A toast appears on every failed attempt, retries included.
                ToastUtil.showToast(activity, R.string.sdk_network_fail);
                // Trace: the first failure sees errorCount 0 and schedules a retry; that retry
                // runs fetchBaseUrl and then increments the count before its response can arrive.
                // Counts 0 to 5 each schedule a retry, so after six retries the next failure sees
                // 6 and falls to the report below. The count is static and carries across calls.
                if (errorCount <= 5) {
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchBaseUrl(activity, callback);
                            errorCount++;
                            logDebug(logTag, "errorNumber==" + errorCount);
                        }
                    }, 2000);
                }
                // Reached only once no more retries are scheduled; callback.onFailure is not
                // called on this path.
                if (errorCount > 5) {
                    reportConnectionFailure(gateUrl, version+"", packageName, throwable.toString());
                }
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Sends a one-shot "connection failed" record with version, package, exception text and
     * network type to the log endpoint set in util.SdkConfig; its result is only logged and any failure is
     * swallowed.
     */
    private static void reportConnectionFailure(String api, String versionCode, String packageName, String exception) {
        String networkDetails = NetworkUtils.getNetworkDetails();
        String networkTypeName = NetworkUtils.getNetworkTypeName();
        logDebug(logTag, "运营商:"+networkDetails+"网络状态："+networkTypeName);
        try {
            // The record has type, msg, api and ts (epoch seconds) at the top level, plus nested
            // params (versionCode, packageName, exception) and network (type, operator) objects.
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", "connection failed");
            jsonParam.put("msg", "");
            jsonParam.put("api", api);
            jsonParam.put("ts", "" + System.currentTimeMillis()/1000);

            JSONObject params = new JSONObject();
            params.put("versionCode", versionCode);
            params.put("packageName", packageName);

            JSONObject jsonNetwork = new JSONObject();
            jsonNetwork.put("type", networkTypeName);
            jsonNetwork.put("operator", networkDetails);

            params.put("exception", exception);
            jsonParam.put("params", params);
            jsonParam.put("network", jsonNetwork);

            // Posted to connectionLogUrl from util SdkConfig, not to the gate-supplied logUrl.
            RequestParams logParams = new RequestParams(com.obriBex.sdk.util.SdkConfig.connectionLogUrl);
            logParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // The whole JSON record is sent as a single form field named content.
            logParams.addBodyParameter("content", jsonParam.toString());

            x.http().post(logParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        logDebug(logTag, "上传成功" );
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    logDebug(logTag, "sendBaseUrlFailInfo_throwable:===" + throwable.toString());
                }

                @Override
                public void onFinished() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //升级弹窗
    private static UpdateManager updateManager;
    /**
     * Created without an explicit Looper, so it uses the Looper of the thread that first
     * initialises this class, and the delayed retries run on that thread.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
