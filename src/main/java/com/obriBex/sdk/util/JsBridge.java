/*
 * Exposes methods that game script in a WebView calls through the JavaScript interface, and turns
 * them into purchases, analytics events, store or browser launches and shares. getInstance must
 * run first: it binds the activity and WebView and sets the static Facebook event logger that the
 * tracking methods use. A purchase starts in hwApplePay, which records the order in the shared
 * UserInfo singleton and hands off to IabPayManager, while the static SdkConfig.orderInProgress
 * flag blocks overlapping requests. getOrderNumber builds a signed order request and launches the
 * purchase from its reply. Results for the page are posted to the WebView's thread and run as
 * calls to named script functions.
 */
package com.obriBex.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obriBex.sdk.Javabean.UserInfo;
import com.obriBex.sdk.R;
import com.obriBex.sdk.f.OneWayStringCallback;
import com.obriBex.sdk.config.ConfigManager;
import com.obriBex.sdk.config.IabPayManager;
import com.obriBex.sdk.dialog.BindAccountDialog;
import com.obriBex.sdk.dialog.LoadingDialog;
import com.obriBex.sdk.model.ValueHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * js调用内容
 */
public class JsBridge {
    private Activity activity;
    private static  JsBridge instance;
    private WebView webView;
    private IabPayManager payManager = IabPayManager.getInstance();
    /**
     * These config values are copied when the bridge is constructed, so a later change to the
     * SdkConfig statics reaches only a bridge built afterwards; orderUrl comes from the config
     * package's SdkConfig, the rest from this package's.
     */
    private String orderUrl = com.obriBex.sdk.config.SdkConfig.createOrderUrl;
    private String channel = com.obriBex.sdk.util.SdkConfig.payChannel;
    private String signKey = com.obriBex.sdk.util.SdkConfig.appKey;
    private String gameId =   com.obriBex.sdk.util.SdkConfig.gameCode;
    private String platformCode = com.obriBex.sdk.util.SdkConfig.channelCode;

    //  创建订单所需字段
    Map<String, String> params;
    /**
     * params and paramKeys are rebuilt on each getOrderNumber call; the keys keep the map's
     * insertion order, which fixes the order of the signed string.
     */
    List<String> paramKeys;
    private String loadingMessage;
    static final String logTag = com.obriBex.sdk.util.SdkConfig.logTag;
    private String productId;
    private String serverId;
    private String shopId;
    private String roleId;
    private String shareId;
    private String amount;
    private  String uid = "";
    private String playerId = "";
    private static  AppEventsLogger fbLogger;
    /**
     * Last share outcome sent to the page: "0" success, "1" failure, "2" cancel.
     */
    String shareResult = "";

    private JsBridge(Activity activity, final WebView webView) {
        this.activity = activity;
        this.webView = webView;

    }

    /**
     * 单例模式
     *
     * @param activity
     * @param webView
     * @return
     */
    public static JsBridge getInstance(Activity activity, final WebView webView) {
        // A call with another activity or WebView, as after the game screen is recreated, gets a
        // new bridge bound to that pair.
        if (instance == null || instance.activity != activity || instance.webView != webView) {
            instance = new JsBridge(activity, webView);
        }
        // Runs on every call, so the shared logger always follows the most recent activity.
        fbLogger = AppEventsLogger.newLogger(activity);
        return instance;
    }

    @JavascriptInterface
    public void hwApplePay(String json) {
        // Only one purchase may start at a time: the flag is set here and cleared later by the
        // finally block or by the order request's callbacks, and a call while it is set only shows
        // a toast.
        if (!SdkConfig.orderInProgress) {
            SdkConfig.orderInProgress = true;
            AppUtils.logDebug(logTag, "hwApplePay=json:===" + json);
            try {
                loadingMessage = activity.getString(R.string.sdk_loading);
                LoadingDialog.show(activity, loadingMessage);
                // getString and getInt throw JSONException when a key is missing or has the wrong
                // kind, which jumps to the catch and closes the loading dialog.
                JSONObject mJSONObject = new JSONObject(json);
                productId = mJSONObject.getString("productId");
                serverId = mJSONObject.getString("serverid");
                // This uid is a local stored only in UserInfo; the field of the same name keeps
                // its value.
                String uid = mJSONObject.getString("uid");
                shopId = mJSONObject.getString("shopid");
                roleId = mJSONObject.getString("roleid");
                String level = mJSONObject.getString("level");
                amount = mJSONObject.getString("amount");
                int optorid = mJSONObject.getInt("optorid");
                int gameId = mJSONObject.getInt("gameId");
                String extra = mJSONObject.getString("extra");
                // The values stored in UserInfo here are what getOrderNumber later serializes as
                // payInfo.
                UserInfo.getUserinfoInstance().setExtra(extra);
                UserInfo.getUserinfoInstance().setProductId(productId);
                UserInfo.getUserinfoInstance().setServerId(serverId);
                UserInfo.getUserinfoInstance().setOrderMoney(amount);
                UserInfo.getUserinfoInstance().setUserId(uid);
                UserInfo.getUserinfoInstance().setRoleId(roleId);
                UserInfo.getUserinfoInstance().setPayId(shopId);
                UserInfo.getUserinfoInstance().setRoleLevel(level);
                UserInfo.getUserinfoInstance().setOptorId(optorid+"");
                payManager.flushAsync();
                payManager.queryInventory();

            } catch (Exception e) {
                e.printStackTrace();
                LoadingDialog.dismissLoading();
            }finally {
                // Runs on success and failure alike, so the guard lifts 3000 ms after the call
                // whatever the purchase's state.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        SdkConfig.orderInProgress = false;
                    }
                }, 3000);
            }
        } else {
            ToastUtil.showToast(activity, "Please wait while the order is processed");
        }

    }

    /**
     * 获取订单号
     *
     * @param remark 订单描述
     */
    private void getOrderNumber(String serverId,String roleId, String productId, String price, final String remark) {
        //获取当前UserId
        SharedPrefsUtils.getInstance(activity);
        // The uid comes from saved preferences, not from the page's JSON; the getInstance call
        // above must come first because it sets the file name that getValue reads.
        String uid = (String) SharedPrefsUtils.getValue(activity, "loginUid", "");
        // Seconds since the epoch, cast to int.
        int createTime = (int) (System.currentTimeMillis()/1000);
        // 得到应用的versionCode
        int versionCode = AppUtils.getVersionCode(activity);
        //按固定顺序放入所有参数
        params = new LinkedHashMap<>();
        // A LinkedHashMap keeps insertion order, so the signed string lists the keys exactly in
        // this order.
        params.put("uid", uid);
        params.put("gameId", gameId + "");
        params.put("channel", channel);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        params.put("productId", productId);
        params.put("price", price);
        params.put("createTime", createTime + "");
        //将所有key遍历存到新的集合
        paramKeys = new ArrayList<>();
        for (String keyItem : params.keySet()) {
            paramKeys.add(keyItem);
        }
        //按照规则签名
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < paramKeys.size(); i++) {
            String key = paramKeys.get(i);
            // Each pair ends with "&", the last one too: with uid 7 the string begins
            // "uid=7&gameId=1025&", and the app key is appended right after the final "&" before
            // hashing.
            stringBuffer.append(key + "=" + params.get(key) + "&");
        }
        AppUtils.logDebug(logTag, "getOrderNumber:===" + stringBuffer.toString());
        String sign = CommonUtils.md5(stringBuffer.toString() + SdkConfig.appKey);
        // 创建RequestParams 对象
        RequestParams requestParams = new RequestParams(orderUrl);
        requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
        //参数
        requestParams.addBodyParameter("uid", uid);
        requestParams.addBodyParameter("gameId", gameId + "");
        requestParams.addBodyParameter("channel", channel);
        requestParams.addBodyParameter("serverId", serverId);
        requestParams.addBodyParameter("roleId", roleId);
        requestParams.addBodyParameter("productId", productId);
        requestParams.addBodyParameter("price", price);
        requestParams.addBodyParameter("createTime", createTime + "");
        // The body repeats the eight signed fields and adds sign and version; version is not
        // covered by the signature.
        requestParams.addBodyParameter("sign", sign);
        requestParams.addBodyParameter("version", versionCode + "");
        //请求参数
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // 解析json
                    JSONObject response = new JSONObject(result);
                    // A non-integer code makes the cast throw, which the catch absorbs; a code
                    // other than 0 or 100302 does nothing beyond the finally step.
                    int code = (Integer) response.get("code");
                    String msg = (String) response.get("msg");
                    if (code == 0) {
                        String orderId = ((JSONObject) response.get("data")).getString("orderId");
                        UserInfo.getUserinfoInstance().setOrderId(orderId);
                        LoadingDialog.dismissLoading();
                        // The purchase payload is the whole UserInfo as JSON, including the order
                        // id just set and the fields hwApplePay stored.
                        String payInfo = GsonUtils.toJson(UserInfo.getUserinfoInstance());
                        AppUtils.logDebug(logTag,"payInfo===="+payInfo);
                        payManager.launchPurchase(remark,payInfo);
                    } else if (code == 100302) {
                        ToastUtil.showToast(activity, R.string.code100300_creat_order_error);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // After every success callback, the guard and the loading dialog are cleared
                    // 1500 ms later.
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            SdkConfig.orderInProgress = false;
                            LoadingDialog.dismissLoading();
                        }
                    }, 1500);

                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.logDebug(logTag, "getOrderNumber_ex:===" + ex.toString());
                // On a network error the guard is cleared at once.
                SdkConfig.orderInProgress = false;
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {


            }
        });
    }

    /**
     * 检查Google Play Services可用性
     */
    boolean playServicesAvailable = true;

    /**
     * Any result other than SUCCESS marks services as unavailable, and a toast appears only when
     * Google reports the error as one the user can resolve; the field is only ever set to false
     * here, so after one failed check later calls also return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                ToastUtil.showToast(activity, R.string.google_tip);
            }
            playServicesAvailable = false;
        }
        if (!playServicesAvailable) {
            AppUtils.logDebug(logTag, "该设备不支持google服务");
        }
        return playServicesAvailable;
    }

    /**
     * 该方法仅用于自评分
     *
     * @param json
     */
    @JavascriptInterface
    public void hwGoToRating(String json) {
        AppUtils.openMarket(activity, null);
    }

    /**
     * 进入游戏成功
     *
     * @param json
     */
    @JavascriptInterface
    public void enterGameSuccess(String json) {
        // The Facebook event is logged before the JSON is parsed, so it is sent even when parsing
        // fails; fbLogger stays null until getInstance has run.
        fbLogger.logEvent("new_entry");
        try {
            JSONObject mJSONObject = new JSONObject(json);
            String uid = mJSONObject.getString("uid");
            String serverid = mJSONObject.getString("serverid");
            String playerid = mJSONObject.getString("playerid");
            String level = mJSONObject.getString("level");
            AnalyticsTracker.getInstance(activity).trackEntry(uid, serverid, level, playerid);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 注册成功
     *
     * @param json
     */
    @JavascriptInterface
    public void onRegisterSuccess(String json) {
         AppUtils.logDebug(logTag,"onRegisterSuccess json="+json);
        fbLogger.logEvent("sign_up");
        try {
            JSONObject mJSONObject = new JSONObject(json);
            String uid = mJSONObject.getString("uid");
            String serverid = mJSONObject.getString("serverid");
            String playerid = mJSONObject.getString("playerid");
            AnalyticsTracker.getInstance(activity).trackSignUp(uid, serverid, playerid);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 绑定账号
     *
     * @param json
     */
    @JavascriptInterface
    public void hwAccountSetEvent(String json) {
        // The json argument is not read.
        BindAccountDialog.getInstance(activity).show();
    }

    /**
     * 等级提升
     *
     * @param json
     */
    @JavascriptInterface
    public void onRoleLevelUp(String json) {

        try {
            JSONObject mJSONObject = new JSONObject(json);
            String uid = mJSONObject.getString("uid");
            String serverid = mJSONObject.getString("serverid");
            String playerid = mJSONObject.getString("playerid");
            String level = mJSONObject.getString("level");
            AnalyticsTracker.getInstance(activity).trackRoleLevel(uid, serverid, level, playerid);
            // Only the exact strings "4", "8", "12", "16" and "20" send a Facebook event; a level
            // of "5" or "04" is recorded by AnalyticsTracker only.
            if ("4".equals(level)){
                fbLogger.logEvent("level_4");
            }else if ("8".equals(level)){
                fbLogger.logEvent("level_8");
            }else if ( "12".equals(level)){
                fbLogger.logEvent("level_12");
            }else if ("16".equals(level)){
                fbLogger.logEvent("level_16");
            }else if ("20".equals(level)){
                fbLogger.logEvent("level_20");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 资源变化
     *
     * @param json
     */
    @JavascriptInterface
    public void hwAssetChange(String json) {
        try {
            JSONObject mJSONObject = new JSONObject(json);
            String uid = mJSONObject.getString("uid");
            String serverid = mJSONObject.getString("serverid");
            String level = mJSONObject.getString("level");
            String playerid = mJSONObject.getString("playerid");
            // Unlike the other fields, these two keys are snake_case.
            String changeNum = mJSONObject.getString("change_num");
            String actionType = mJSONObject.getString("action_type");
            AnalyticsTracker.getInstance(activity).trackAssetChange(uid,serverid,level,playerid,changeNum,actionType);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 播放视频
     *
     * @param json
     */
    @JavascriptInterface
    public void hwPlayVideo(String json) {
        AppUtils.logDebug(logTag, "hwPlayVideo");
        // The json argument is ignored; whichever subscriber handles this holder on the event bus
        // does the playback.
        EventBusHelper.post(new ValueHolder("playVideo"));

    }

    /**
     * hwLoginTrack
     *
     * @param json
     */
    @JavascriptInterface
    public void hwLoginTrack(String json) {
        AppUtils.logDebug(logTag, "hwLoginTrack"+json);
        try {
            JSONObject mJSONObject = new JSONObject(json);
            String uid = mJSONObject.getString("uid");
            String type = mJSONObject.getString("type");
            AnalyticsTracker.getInstance(activity).trackLogin(uid,type);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 成就达成
     *
     * @param json
     */
    @JavascriptInterface
    public void hwAchieve(String json) {
        AppUtils.logDebug(logTag, "hwAchieve");
        try {
            JSONObject mJSONObject = new JSONObject(json);
            String uid = mJSONObject.getString("uid");
            String serverid = mJSONObject.getString("serverid");
            String level = mJSONObject.getString("level");
            String playerid = mJSONObject.getString("playerid");
            String type = mJSONObject.getString("type");
            // Types "1", "2" and "3" pick the tracker call; any other type is parsed and dropped.
            if ("1".equals(type)){
                AnalyticsTracker.getInstance(activity).trackAchieveSr(uid, serverid, level, playerid);
            }else if ("2".equals(type)){
                AnalyticsTracker.getInstance(activity).trackAchieveMr(uid, serverid, level, playerid);
            }else if("3".equals(type)){
                AnalyticsTracker.getInstance(activity).trackAchieveLr(uid, serverid, level, playerid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取当地货币信息
     *
     * @param json
     */
    @JavascriptInterface
    public void hwGetCurrency(String json) {

       try {
           AppUtils.logDebug(logTag,"hwGetCurrency" );
           JSONObject mJSONObject = new JSONObject(json);
           String productId = mJSONObject.getString("productId");
           // The price arrives later through the callback, which forwards it to the page's
           // hwGetCurrencyCallBacked function.
           IabPayManager.getInstance().getLocalPrice(productId, new OneWayStringCallback() {
               @Override
               public void onMessage(String resultValue) {
                   AppUtils.logDebug(logTag, "currency==" + resultValue);
                   // evaluateJavascript exists from API 19 (KitKat); older devices fall back to a
                   // javascript: URL.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                       currencyJavascript(webView,resultValue );
                   } else {
                       currencyMethod(webView,resultValue);
                   }

               }
           });
       }catch (Exception e){
           e.printStackTrace();
       }

    }

    /**
     * 商店的产品
     *
     * @param json
     */
    @JavascriptInterface
    public void hwStorePRoduct(String json) {

        try{
            JSONObject mJSONObject = new JSONObject(json);
            String type = mJSONObject.getString("type");
            // url is read before the type check, so a request without it fails for both types.
            String url = mJSONObject.getString("url");
            if ("0".equals(type)) {
                String uid =  mJSONObject.getString("uid");
                String playerid =  mJSONObject.getString("playerid");
                String serverid =  mJSONObject.getString("serverid");
                // Type 0 opens the app's store page and records that a rating prompt was shown.
                AppUtils.openMarket(activity, null);
                AnalyticsTracker.getInstance(activity).trackRateShow(uid,serverid,playerid);
            }else if ("1".equals(type)){
                if (!TextUtils.isEmpty(url)){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // With component and selector cleared, the VIEW intent stays implicit and
                    // browsable, so the system resolves it by action, category and URL alone.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    activity.startActivity(intent);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /*
    facebook分享
    */
    @JavascriptInterface
    public void facebookShare(String json) {
        try{
            JSONObject mJSONObject = new JSONObject(json);
            String shareUrl = mJSONObject.getString("andLink");
            String shareText = mJSONObject.getString("dsp");
            // These are fields, not locals, because the share callbacks read them; a second share
            // started before the first one reports back overwrites them.
            uid = mJSONObject.getString("uid");
            serverId = mJSONObject.getString("serverid");
            playerId = mJSONObject.getString("playerid");
            shareId = mJSONObject.getString("share_id");
            AnalyticsTracker.getInstance(activity).trackShareShow(uid,serverId,playerId,shareId);
            // Each outcome sends its code to the page: "0" on success, "1" on failure and "2" on
            // cancel, and only success records a tracking event.
            ConfigManager.getInstance().share(activity, shareUrl, shareText,new ConfigManager.ShareCallback() {
                @Override
                public void onSuccess(String message) {
                    ToastUtil.showToast(activity,R.string.sdk_share_success);
                    shareResult = "0";
                    AnalyticsTracker.getInstance(activity).trackShareSuccess(uid,serverId,playerId,shareId);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //  4.4
                        callEvaluateJavascript(webView,shareResult);
                    } else {
                        callMethod(webView,shareResult);
                    }

                }

                @Override
                public void onCancel() {
                    ToastUtil.showToast(activity,R.string.sdk_share_cancel);
                    shareResult = "2";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //  4.4
                        callEvaluateJavascript(webView,shareResult);
                    } else {
                        callMethod(webView,shareResult);
                    }

                }

                @Override
                public void onFail(String message) {
                    ToastUtil.showToast(activity,R.string.sdk_share_fail);
                    shareResult = "1";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //  4.4
                        callEvaluateJavascript(webView,shareResult);
                    } else {
                        callMethod(webView,shareResult);
                    }

                }
            });


        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 分享结果  Android 4.4以下
     */
    public void callMethod(final WebView webView, final String result) {
        // post runs the call on the WebView's thread, which WebView methods require;
        // JSONObject.quote wraps and escapes the value, so "0" becomes hwShareCallBacked("0").
        webView.post(new Runnable() {
            @Override
            public void run() {
                // 必须跟和js交互的方法名称一致
                // hwShareCallBacked是js的方法名字，里面传入的参数一定要作为字符串字面量传入
                webView.loadUrl("javascript:hwShareCallBacked(" + JSONObject.quote(result) + ")");
            }
        });
    }

    /**
     * 分享结果  Android 4.4以上
     * kk = 19  Android 4.4
     *
     * @param result
     */
    public void callEvaluateJavascript(final WebView webView, final String result) {
        AppUtils.logDebug(logTag, "shareCode==callEvaluateJavascript==" + result);
        webView.post(new Runnable() {
            @Override
            public void run() {
                // 必须跟和js交互的方法名称一致
                // evaluateJavascript是直接调用js中的方法
                webView.evaluateJavascript("hwShareCallBacked(" + JSONObject.quote(result) + ")", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        handleValue((String) value);
                    }

                    public void handleValue(String value) {
                    }
                });
            }
        });
    }
    /**
     * 获取当地货币  Android 4.4以下
     */
    public void currencyMethod(final WebView webView, final String currency) {

        // Same pattern as callMethod: the quoted currency text becomes the single string argument
        // of hwGetCurrencyCallBacked.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // 必须跟和js交互的方法名称一致
                // hwGetCurrencyCallBacked是js的方法名字，里面传入的参数一定要作为字符串字面量传入
                webView.loadUrl("javascript:hwGetCurrencyCallBacked(" + JSONObject.quote(currency) + ")");
            }
        });
    }
    /**
     * 获取当地货币  Android 4.4以上
     * kk = 19  Android 4.4
     *
     * @param currency
     */
    public void currencyJavascript(final WebView webView, final String currency) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // 必须跟和js交互的方法名称一致
                // evaluateJavascript是直接调用js中的方法
                webView.evaluateJavascript("hwGetCurrencyCallBacked(" + JSONObject.quote(currency) + ")", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        handleValue((String) value);
                    }

                    public void handleValue(String value) {
                    }
                });
            }
        });
    }

}
