package com.obriBex.sdk.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.adjust.sdk.Adjust;
import com.obriBex.sdk.R;
import com.obriBex.sdk.model.ValueHolder;
import com.obriBex.sdk.util.AnalyticsTracker;
import com.obriBex.sdk.util.AppUtils;
import com.obriBex.sdk.util.CommonUtils;
import com.obriBex.sdk.util.EventBusHelper;
import com.obriBex.sdk.util.InputValidator;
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
 * 邮箱账号登录弹窗，可进入注册弹窗。dismiss 清空单例
 */
public class LoginDialog2 extends KeyboardDismissDialog implements View.OnClickListener {

    /**
     * One dialog per activity: getInstance replaces it when given a different activity, and
     * dismiss clears it.
     */
    private static LoginDialog2 instance;
    private Activity activity = null;
    private EditText emailInput;
    private EditText pwdInput;
    private final String logTag = SdkConfig.logTag;
    /**
     * Refilled by login before every request.
     */
    String deviceId = "";
    String channel = SdkConfig.payChannel;
    String loginUrl = com.obriBex.sdk.config.SdkConfig.platformLoginUrl;
    Map<String, String> loginParams;
    List<String> paramKeys;

    private LoginDialog2(Activity activity) {
        super(activity, CommonUtils.getStyleId(activity, "sdkOverseaDialogStyle"));
        this.activity = activity;
    }

    public static LoginDialog2 getInstance(Activity activity) {
        // A dialog is tied to the window of the activity it was built with, so a different
        // activity gets a new one.
        if (instance == null || instance.activity != activity) {
            instance = new LoginDialog2(activity);
            // Outside touches do not close it; the back button in the layout calls dismiss.
            instance.setCanceledOnTouchOutside(false);
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(CommonUtils.getLayoutId(getContext(), "sdk_account_login"), null);
        setContentView(view, new LinearLayout.LayoutParams(CommonUtils.getDimenSize(getContext(), "layout_dialog_width"),
                CommonUtils.getDimenSize(getContext(), "layout_dialog_width")));
        // Views are found by tag, not id, so the layout must carry these exact tags. A missing
        // button tag makes findViewWithTag return null, and the setOnClickListener call throws.
        emailInput = (EditText) view.findViewWithTag("sdk_login_email");
        pwdInput = (EditText) view.findViewWithTag("sdk_login_pwd");
        view.findViewWithTag("sdk_login_btn").setOnClickListener(this);
        view.findViewWithTag("sdk_to_register").setOnClickListener(this);
        view.findViewWithTag("sdk_login_back").setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every view wired to this listener carries one of the three tags compared below.
        if (v.getTag().equals("sdk_login_btn")) {
            String email = emailInput.getText().toString();
            // Only the email format is checked; the password is sent even when empty.
            if (InputValidator.isValidEmail(email)) {
                login(email, pwdInput.getText().toString());
            } else {
                ToastUtil.showToast(activity, R.string.sdk_text_email_error);
            }
        } else if (v.getTag().equals("sdk_to_register")) {
            // The register dialog opens on top, and this one stays open.
            RegisterDialog.getInstance(activity).show();
        } else if (v.getTag().equals("sdk_login_back")) {
            dismiss();
        }
    }

    /**
     * 邮箱登录，签名规则与注册相同：email、password、gameId、channel、deviceId 按顺序拼接后加 appKey 取 MD5
     */
    private void login(String email, String pwd) {
        String adid = Adjust.getAdid();
        deviceId = AppUtils.getDeviceId(activity);
        // The server gets MD5(HMAC-SHA1(pwd, secret)) rather than the typed password, and the sign
        // covers this hashed value.
        String encryptedPwd = AppUtils.md5(AppUtils.hmacSha1(pwd, SdkConfig.secret));
        // Insertion order is the signing order, so reordering these puts changes the sign.
        loginParams = new LinkedHashMap<>();
        loginParams.put("email", email);
        loginParams.put("password", encryptedPwd);
        loginParams.put("gameId", SdkConfig.gameCode);
        loginParams.put("channel", channel);
        loginParams.put("deviceId", deviceId);
        paramKeys = new ArrayList<>();
        for (String key : loginParams.keySet()) {
            paramKeys.add(key);
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < paramKeys.size(); i++) {
            String key = paramKeys.get(i);
            stringBuffer.append(key + "=" + loginParams.get(key) + "&");
        }
        String sign = CommonUtils.md5(stringBuffer.toString() + SdkConfig.appKey);
        AppUtils.logDebug(logTag, "platformLoginUrl:===" + loginUrl);
        RequestParams params = new RequestParams(loginUrl);
        // Only the five fields above and sign are covered by the signature; onesignalId, adid and
        // gps_adid are sent unsigned.
        params.addHeader("Content-Type", "application/x-www-form-urlencoded");
        params.addBodyParameter("email", email);
        params.addBodyParameter("password", encryptedPwd);
        params.addBodyParameter("gameId", SdkConfig.gameCode);
        params.addBodyParameter("channel", channel);
        params.addBodyParameter("deviceId", deviceId);
        params.addBodyParameter("sign", sign);
        params.addBodyParameter("onesignalId", com.obriBex.sdk.config.SdkConfig.oneSignalUserId);
        params.addBodyParameter("adid", adid);
        params.addBodyParameter("gps_adid", com.obriBex.sdk.config.SdkConfig.googleAdId);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                AppUtils.logDebug(logTag, "result:===" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    // code must be a JSON integer. Any other type makes the cast fail, and the
                    // catch below only prints the trace.
                    int code = (Integer) object.get("code");
                    if (code == 0) {
                        JSONObject data = (JSONObject) object.get("data");
                        // Every key read with getString must exist in data. A missing key throws
                        // partway through, so values before it are saved and those after are not.
                        String uid = data.getString("uid");
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "publicFans", data.getString("publicFans"));
                        SharedPrefsUtils.putValue(activity, "publicEmail", data.getString("publicEmail"));
                        // "2" is the login method passed to tracking for the email path.
                        AnalyticsTracker.getInstance(activity).trackLogin(uid, "2");
                        SharedPrefsUtils.putValue(activity, "userName", data.getString("username"));
                        SharedPrefsUtils.putValue(activity, "loginToken", data.getString("token"));
                        // loginUid and loginToken are what LoginSDKActivity reads for auto-login
                        // next time.
                        SharedPrefsUtils.putValue(activity, "loginUid", uid);
                        SharedPrefsUtils.putValue(activity, "fbBind", data.getString("fbBind"));
                        SharedPrefsUtils.putValue(activity, "email", data.getString("email"));
                        SharedPrefsUtils.putValue(activity, "loginMethod", "emailMethod");
                        // gameUrl is posted before the dialogs close and the activity finishes.
                        EventBusHelper.post(new ValueHolder(data.getString("gameUrl")));
                        dismiss();
                        // Closes the outer login dialog as well; the shared activity then
                        // finishes.
                        LoginDialog.getInstance(activity).dismiss();
                        activity.finish();
                    } else if (code == 100103) {
                        ToastUtil.showToast(activity, R.string.code100103_sdk_user_dot_exist);
                    } else if (code == 100111) {
                        ToastUtil.showToast(activity, R.string.code100111_account_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network errors are only logged; the user sees no message.
                AppUtils.logDebug(logTag, "ex:===" + ex.toString());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Override
    public void dismiss() {
        // Clearing the static reference makes the next getInstance build a fresh dialog.
        if (instance != null) {
            instance = null;
        }
        super.dismiss();
    }
}
