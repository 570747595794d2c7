/*
 * Screen for linking a Facebook account to the logged-in game account, kept as one instance per
 * Activity. When shown, it reads the stored user name and the "fbBind" flag from SharedPrefsUtils
 * to set the status label and the bind button. Pressing bind runs the Facebook login through
 * ConfigManager. On success it saves the Facebook token and user id to the same preferences,
 * closes itself and calls requestBind. requestBind reads those values back along with the stored
 * login uid and token, posts a signed form, and maps the server's result code to a toast or alert.
 * On success it writes "fbBind" as "1", so the next show displays the bound state.
 */
package com.obriBex.sdk.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.obriBex.sdk.R;
import com.obriBex.sdk.config.ConfigManager;
import com.obriBex.sdk.util.AppUtils;
import com.obriBex.sdk.util.CommonUtils;
import com.obriBex.sdk.util.SdkConfig;
import com.obriBex.sdk.util.SharedPrefsUtils;
import com.obriBex.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * facebook绑定账号的提示界面
 */
public class FacebookBindDialog extends KeyboardDismissDialog implements View.OnClickListener {

    /**
     * SdkConfig here is the util class; bindUrl below comes from the config package's SdkConfig.
     */
    private final String logTag = SdkConfig.logTag;
    private Context appContext = null;
    private Activity activity = null;
    /**
     * Process-wide single instance, bound to the Activity that last asked for it.
     */
    private static FacebookBindDialog instance;
    private TextView accountView;
    private TextView fbStateView;   //facebook绑定状态
    private Button bindButton;

    /**
     * Shared ConfigManager that performs the Facebook login in bindFacebook.
     */
    private ConfigManager loginManager = ConfigManager.getInstance();

    String fbUid = "";               //登录facebook后返回的用户UID
    String fbToken = "";         //facebook登录后返回的token
    String bindUrl = com.obriBex.sdk.config.SdkConfig.facebookBindUrl; //绑定URL

    String loginUid = "";      //登录uid
    String loginToken = "";     //登录者的token
    String channel = SdkConfig.payChannel;  //渠道号
    String deviceId = "";    //设备Id
    /**
     * Rebuilt on each requestBind from the keys of params, in their insertion order, to build the
     * signature string.
     */
    List<String> bindParamKeys;

    /**
     * A LinkedHashMap is used so iteration follows insertion order, which fixes the field order in
     * the signed string.
     */
    Map<String, String> params;
    /**
     * 初始化facebook绑定界面
     *
     * @param context 上下文对象
     */
    private FacebookBindDialog(Activity context) {
        // The theme is looked up by resource name at runtime rather than through R.
        super(context, CommonUtils.getStyleId(context, "sdkOverseaDialogStyle"));
        appContext = context.getApplicationContext();
        // The Activity is kept both for preferences and toasts and as the identity getInstance
        // compares against.
        activity = context;
    }

    /**
     * Later calls with the same Activity return the same dialog; another Activity gets a new one.
     */
    public static FacebookBindDialog getInstance(Activity ctx) {
        // The comparison is by reference, so a different Activity always gets a fresh dialog. Only
        // the newest one is held.
        if (instance == null || instance.activity != ctx) {
            instance = new FacebookBindDialog(ctx);
            // Only outside touches are blocked, so the back key still cancels under the Dialog
            // default.
            instance.setCanceledOnTouchOutside(false);
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout and both sizes are resolved by resource name through CommonUtils.
        View root = inflater.inflate(CommonUtils.getLayoutId(getContext(), "sdk_facebook_bind"), null);
        int dialogWidth = CommonUtils.getDimenSize(getContext(), "layout_dialog_width");
        int contentHeight = CommonUtils.getDimenSize(getContext(), "layout_dialog_width");
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dialogWidth, contentHeight);
        setContentView(root, layoutParams);

        // Views are found by tag, not id, and onClick dispatches on the same tag strings, so the
        // layout must carry these tags.
        accountView = (TextView) root.findViewWithTag("tv_platform_account");
        fbStateView = (TextView) root.findViewWithTag("tv_fb_state");
        bindButton = (Button) root.findViewWithTag("fb_bind_confirm");
        bindButton.setOnClickListener(this);
        // The close icon also dismisses the BindAccountDialog for this Activity, while the back
        // view closes only this dialog.
        root.findViewWithTag("img_close_big").setOnClickListener(this);       //关闭对话框
        root.findViewWithTag("sdk_fb_bind_back").setOnClickListener(this);       //返回

    }

    @Override
    protected void onStart() {
        // onStart runs on every show, so the labels refresh from preferences each time the dialog
        // appears.
        super.onStart();
        SharedPrefsUtils.getInstance(activity);
        String loginName = (String) SharedPrefsUtils.getValue(activity, "userName", "");
        if (!TextUtils.isEmpty(loginName)) {
            accountView.setText(loginName);
        }

        SharedPrefsUtils.getInstance(activity);
        String facebookStatus = (String) SharedPrefsUtils.getValue(activity, "fbBind", "");
        // Only "0" and "1" change the views. With any other value, including the empty default,
        // the views keep their layout state or whatever an earlier show set. For example, "1"
        // shows the bound text and makes the button unclickable.
        if (facebookStatus.equals("0")) {
            fbStateView.setText(R.string.sdk_no_bind);//facebook绑定状态
            bindButton.setBackgroundResource(R.drawable.sdk_button_selector);
            bindButton.setText(R.string.sdk_bind);
            bindButton.setClickable(true);
        } else if (facebookStatus.equals("1")) {
            fbStateView.setText(R.string.sdk_has_bind);//facebook绑定状态

            bindButton.setBackgroundResource(R.drawable.sdk_btn_no_bg);
            bindButton.setText(R.string.sdk_has_bind);
            bindButton.setClickable(false);
        }


    }

    @Override
    public void onClick(View v) {
        // getTag() is compared with equals, so a clicked view without a tag would throw here.
        if (v.getTag().equals("fb_bind_confirm")) {  //绑定
            bindFacebook();
        } else if (v.getTag().equals("img_close_big")) {
            BindAccountDialog.getInstance(activity).dismiss();
            dismiss();
        } else if (v.getTag().equals("sdk_fb_bind_back")) {
            dismiss();

        }
    }

    public void bindFacebook() {
        AppUtils.logDebug(logTag, "startBindFacebook=");
        // The raw FacebookCallback hands onSuccess an Object, which is cast to LoginResult.
        // bindButton is passed to ConfigManager.login along with the activity.
        loginManager.login(bindButton, activity, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                onLoginResult((LoginResult) o);
            }

            /**
             * 登录facebook后回调方法
             *
             * @param loginResult 登录返回数据，为登录结果条件
             */
            public void onLoginResult(LoginResult loginResult) {
                AppUtils.logDebug(logTag, "facebook登录成功");
                // The token and id are taken from AccessToken.getCurrentAccessToken(), not from
                // loginResult itself.
                if (loginResult != null) {  //loginResult登录所返回的数据

                    /*
                    * facebook登录的token和Uid保存到SP
                    * */
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();  //登录返回的Token
                    fbToken = accessToken.getToken();
                    fbUid = accessToken.getUserId();
                    SharedPrefsUtils.getInstance(activity);
                    // These are saved to preferences because requestBind reads the Facebook id and
                    // token back from there, not from the fields.
                    SharedPrefsUtils.putValue(activity, "facebookToken", fbToken);
                    SharedPrefsUtils.getInstance(activity);
                    SharedPrefsUtils.putValue(activity, "facebookId", fbUid);

                    // The dialog is closed before the request, so every later result is shown as a
                    // toast or alert on the Activity.
                    dismiss();//关闭当前Fb绑定的Dialog
                    requestBind();                      //facebook绑定请求，同时刷新绑定状态，
                    AppUtils.logDebug(logTag, "token是====");
                    AppUtils.logDebug(logTag, "fbUid是====" + fbUid);
                    // This only logs each permission granted in this login.
                    for (String str : loginResult.getRecentlyGrantedPermissions()) {
                        AppUtils.logDebug(logTag, "被授予的权限是::" + str);
                    }
                }
            }

            //登录被取消
            @Override
            public void onCancel() {
                AppUtils.logDebug(logTag, "facebook登录被取消");
            }

            //登录异常
            @Override
            public void onError(FacebookException e) {
                AppUtils.logDebug(logTag, "facebook登录出现异常" + e);
            }
        });
    }

    //facebook绑定Uid请求
    public void requestBind() {
        //将uid和token 回传
        SharedPrefsUtils.getInstance(activity);
        // Collects the login uid and token, the device id and the stored Facebook id and token,
        // then signs them and posts them to bindUrl.
        loginUid = (String) SharedPrefsUtils.getValue(activity, "loginUid", "");
        SharedPrefsUtils.getInstance(activity);
        loginToken = (String) SharedPrefsUtils.getValue(activity, "loginToken", "");
        deviceId = AppUtils.getDeviceId(activity);

        SharedPrefsUtils.getInstance(activity);
        String facebookId = (String) SharedPrefsUtils.getValue(activity, "facebookId", "");
        SharedPrefsUtils.getInstance(activity);
        String facebookToken = (String) SharedPrefsUtils.getValue(activity, "facebookToken", "");
        deviceId = AppUtils.getDeviceId(activity);
        // The insertion order defines the signed string: gameId, uid, channel, deviceId, fbId,
        // fbAccessToken, token.
        params = new LinkedHashMap<String, String>();
        params.put("gameId", SdkConfig.gameCode);
        params.put("uid", loginUid);
        params.put("channel", channel);
        params.put("deviceId", deviceId);
        params.put("fbId", facebookId);
        params.put("fbAccessToken", facebookToken);
        params.put("token", loginToken);

        bindParamKeys = new ArrayList<String>();
        for (String key : params.keySet()) {
            bindParamKeys.add(key);
        }
        // Each entry is appended as key=value&, unencoded, and the trailing ampersand is kept. For
        // example, the values g,u,c,d,f,t,k give
        // "gameId=g&uid=u&channel=c&deviceId=d&fbId=f&fbAccessToken=t&token=k&".
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bindParamKeys.size(); i++) {
            String key = bindParamKeys.get(i);
            String val = params.get(key);
            stringBuffer.append(key + "=" + val + "&");
        }
        // appKey is appended right after that trailing ampersand, with no separator, before
        // hashing.
        String sign = CommonUtils.md5(stringBuffer.toString() + SdkConfig.appKey);

        AppUtils.logDebug(logTag, "stringBuffer:BindFacebook===" + bindParamKeys);
        // The body repeats the same seven values as params, plus sign. Changing a body field
        // without changing the map would make the sign cover different values from the ones sent.
        RequestParams requestParams = new RequestParams(bindUrl);
        requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
        requestParams.addBodyParameter("gameId", SdkConfig.gameCode);
        requestParams.addBodyParameter("uid", loginUid);
        requestParams.addBodyParameter("channel", channel);
        requestParams.addBodyParameter("deviceId", deviceId);
        requestParams.addBodyParameter("fbId", facebookId);
        requestParams.addBodyParameter("fbAccessToken", facebookToken);
        requestParams.addBodyParameter("token", loginToken);
        requestParams.addBodyParameter("sign", sign);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                AppUtils.logDebug(logTag, "result:===" + result);
                try {
                    JSONObject resultJO = new JSONObject(result);
                    // The cast assumes "code" parses as an Integer. Any other type throws, which
                    // the catch below turns into the network failure toast.
                    int code = (int) resultJO.get("code");//解析接口返回绑定的状态码
                    AppUtils.logDebug(logTag, "code==" + code);

                    if (code == 0) {//绑定成功
                        SharedPrefsUtils.getInstance(activity);
                        // This flag is what onStart reads next time to show the bound state.
                        SharedPrefsUtils.putValue(activity, "fbBind", "1");
                        //成功绑定后，判断绑定界面是否打开，如果活动则关闭
                        if (BindAccountDialog.getInstance(activity) != null && BindAccountDialog.getInstance(activity).isShowing()) {
                            dismiss();
                            BindAccountDialog.getInstance(activity).dismiss();
                        }

                        ToastUtil.showToast(activity, R.string.sdk_FBBindSuccess);
                    } else if (code == 100103) { //用户 id 不存在.
                        ToastUtil.showToast(activity, R.string.code100103_sdk_user_dot_exist);
                    } else if (code == 100104) { //当前用户已绑定 FB 账号
                    	AppUtils.logDebug(logTag, "code==100104");
                        AppUtils.showAlertDialog(activity,R.string.code100104_sdk_user_isBindFB);
                    } else if (code == 100105) { //FB 绑定失败.
                        AppUtils.logDebug(logTag, "code==100105");
                        ToastUtil.showToast(activity, R.string.code100105_sdk_user_bindFBfaile);
                    } else if (code == 100106) { //无效的 FB access token
                        ToastUtil.showToast(activity, R.string.code100106_sdk_user_invalidFB);
                        AppUtils.logDebug(logTag, "code==100106");
                    } else if (code == 100107) { //该 FB 已经绑定用户
                        AppUtils.logDebug(logTag, "code==100107");
                        ToastUtil.showToast(activity, R.string.code100107_sdk_user_FBIDHasBind);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    AppUtils.logDebug(logTag, "e.printStackTrace()");
                    ToastUtil.showToast(activity, R.string.sdk_network_fail2);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Transport failures show the same message as a parse failure.
                AppUtils.logDebug(logTag, "ex:===" + ex.toString());
                ToastUtil.showToast(activity, R.string.sdk_network_fail2);

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });

    }

}
