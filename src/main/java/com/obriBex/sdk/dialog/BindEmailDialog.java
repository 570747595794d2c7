/*
 * Collects an email and a password entered twice, checks them, and posts a signed bind request for
 * the logged-in account. onStart fills in the login type and name from SharedPrefsUtils, then
 * either unlocks the email field or locks it to the saved email and shows the button as bound.
 * onClick validates the input and calls submitBind, which hashes the password, builds an MD5 sign
 * over the parameters plus the app key, and posts the form with xUtils. On success it saves the
 * email, closes BindAccountDialog if that dialog is showing, and closes itself;
 * KeyboardDismissDialog supplies keyboard hiding on outside taps.
 */
package com.obriBex.sdk.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obriBex.sdk.R;
import com.obriBex.sdk.config.SdkConfig;
import com.obriBex.sdk.util.AppUtils;
import com.obriBex.sdk.util.CommonUtils;
import com.obriBex.sdk.util.InputValidator;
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
 * Email binding dialog, kept as a singleton that dismiss does not clear. It is reused while the
 * same activity asks for it; another activity gets a new one.
 */
public class BindEmailDialog extends KeyboardDismissDialog implements View.OnClickListener {

    private static BindEmailDialog instance;
    private EditText emailInput, passwordInput, confirmPasswordInput;
    private TextView loginMethodText, userNameText;
    private Button bindButton;
    private ImageView passwordEyeButton, confirmEyeButton, clearButton;
    private final String logTag = com.obriBex.sdk.util.SdkConfig.logTag;
    private Context appContext = null;
    private Activity activity = null;
    /**
     * deviceId is refreshed by each submitBind; channelName and bindEmailUrl are read once, when
     * the dialog is built.
     */
    String deviceId = "", channelName = com.obriBex.sdk.util.SdkConfig.payChannel, bindEmailUrl = SdkConfig.bindEmailUrl;
    /**
     * Tracks whether each password field currently shows plain text. Both start false and keep
     * their value across shows of the same instance, since onStart does not reset them.
     */
    private boolean passwordVisible = false;
    private boolean confirmVisible = false;
    /**
     * Filled by submitBind and read only within that call.
     */
    Map<String, String> signParams;
    List<String> signKeys;


    private BindEmailDialog(Activity context) {
        super(context, CommonUtils.getStyleId(context, "sdkOverseaDialogStyle"));
        appContext = context.getApplicationContext();
        activity = context;
    }

    public static BindEmailDialog getInstance(Activity context) {
        if (null == instance || instance.activity != context) {
            instance = new BindEmailDialog(context);
            // 点击其他区域不自动关闭dialog
            instance.setCanceledOnTouchOutside(false);
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(getContext()).inflate(CommonUtils.getLayoutId(getContext(), ("sdk_account_bind")), null);
        this.setContentView(contentView, new LinearLayout.LayoutParams(CommonUtils.getDimenSize(getContext(), ("layout_dialog_width")), CommonUtils.getDimenSize(getContext(), ("layout_dialog_width"))));
        emailInput = (EditText) contentView.findViewWithTag("sdk_bind_username");
        emailInput.setOnClickListener(this);
        passwordInput = (EditText) contentView.findViewWithTag("sdk_bind_pwd");
        confirmPasswordInput = (EditText) contentView.findViewWithTag("sdk_bind_confirm_pwd");
        loginMethodText = (TextView) contentView.findViewWithTag("tv_bind_account2");
        userNameText = (TextView) contentView.findViewWithTag("tv_bind_account3");
        bindButton = (Button) contentView.findViewWithTag("btn_account_bind");
        bindButton.setOnClickListener(this);
        // Back closes only this dialog, while the big close button also closes BindAccountDialog.
        contentView.findViewWithTag("img_bind_back").setOnClickListener(this);

        clearButton = (ImageView) contentView.findViewWithTag("img_clear");
        clearButton.setOnClickListener(this);
        passwordEyeButton = (ImageView) contentView.findViewWithTag("img_password_eyes");
        passwordEyeButton.setOnClickListener(this);
        confirmEyeButton = (ImageView) contentView.findViewWithTag("img_password_eyes2");
        confirmEyeButton.setOnClickListener(this);
        contentView.findViewWithTag("img_close_big").setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPrefsUtils.getInstance(activity);
        String userName = (String) SharedPrefsUtils.getValue(activity, "userName", "");
        SharedPrefsUtils.getInstance(activity);
        String loginMethod = (String) SharedPrefsUtils.getValue(activity, "loginMethod", "");
        SharedPrefsUtils.getInstance(activity);
        String email = (String) SharedPrefsUtils.getValue(activity, "email", "");
        if (loginMethod.equals("guest")) {
            loginMethodText.setText(R.string.sdk_account_guest_text);
        } else if (loginMethod.equals("emailMethod")) {
            loginMethodText.setText(R.string.sdk_account_90_text);
        } else if (loginMethod.equals("facebookLogin")) {
            loginMethodText.setText(R.string.sdk_account_FB_text);
        }
        userNameText.setText(userName);
        // The literal text "null" is treated like an empty email, so a saved "null" unlocks the
        // field for input.
        if (email.equals("null")|| TextUtils.isEmpty(email)) {
            emailInput.setText("");
            emailInput.setEnabled(true);
            emailInput.setFocusable(true);
            // Undoes the lock below, left from an account shown earlier with an email.
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailInput.setFocusableInTouchMode(true);
            bindButton.setBackgroundResource(R.drawable.sdk_button_selector);
            bindButton.setText(R.string.sdk_user_bind);
            bindButton.setClickable(true);
        } else {
            // A saved email locks the field: it is disabled, unfocusable, and has its key listener
            // removed so it takes no typing.
            emailInput.setText(email);
            emailInput.setEnabled(false);
            emailInput.setFocusable(false);
            emailInput.setKeyListener(null);
            bindButton.setBackgroundResource(R.drawable.sdk_btn_no_bg);
            bindButton.setText(R.string.sdk_has_bind);
            bindButton.setClickable(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Checks run in the order email, password, match, and only the first failure is shown.
        // Example: a valid email with a password that fails isValidPassword and a mismatched
        // confirmation shows only the password error.
        if (v.getTag().equals("btn_account_bind")) {
            String email = emailInput.getText().toString();
            String pwd = passwordInput.getText().toString();
            String confirmPwd = confirmPasswordInput.getText().toString();
            boolean emailValid = InputValidator.isValidEmail(email);
            boolean passwordValid = InputValidator.isValidPassword(pwd);
            boolean passwordsMatch = pwd.equals(confirmPwd);
            if (emailValid && passwordValid && passwordsMatch) {
                submitBind(email, pwd);
            } else if (!emailValid) {
                ToastUtil.showToast(appContext, R.string.sdk_text_email_error);
            } else if (!passwordValid) {
                ToastUtil.showToast(appContext, R.string.register_user_pwd_error);
            } else if (!passwordsMatch) {
                ToastUtil.showToast(appContext, R.string.text_confirm_password_error);
            }

        } else if (v.getTag().equals("img_bind_back")) {
            this.dismiss();
        } else if (v.getTag().equals("img_close_big")) {
            // getInstance returns the stored account dialog for this activity, or creates one if
            // none is stored, and that dialog is dismissed before this one closes.
            BindAccountDialog.getInstance(activity).dismiss();
            this.dismiss();
        } else if (v.getTag().equals("sdk_bind_username")) {
        } else if (v.getTag().equals("img_password_eyes")) {
            // Each eye button has its own flag, passwordVisible and confirmVisible.
            try {
                // The eye icon's selected state tracks visibility. HideReturnsTransformationMethod
                // shows the text plainly, and PasswordTransformationMethod masks it again.
                if (!passwordVisible) {
                    passwordEyeButton.setSelected(true);
                    passwordVisible = true;
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEyeButton.setSelected(false);
                    passwordVisible = false;
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getTag().equals("img_password_eyes2")) {
            try {
                if (!confirmVisible) {
                    confirmEyeButton.setSelected(true);
                    confirmVisible = true;
                    confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    confirmEyeButton.setSelected(false);
                    confirmVisible = false;
                    confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void submitBind(final String email, String password) {

        // Device id, uid and token are read at each submit, so a login change between shows is
        // picked up.
        deviceId = AppUtils.getDeviceId(activity);
        SharedPrefsUtils.getInstance(appContext);
        String  loginUid = (String) SharedPrefsUtils.getValue(appContext, "loginUid", "");
        SharedPrefsUtils.getInstance(appContext);
        String loginToken = (String) SharedPrefsUtils.getValue(appContext, "loginToken", "");

        // The server receives this hash, not the typed password: an HMAC-SHA1 computed from the
        // password and the SDK secret, then hashed with MD5.
        String pwd = AppUtils.md5(AppUtils.hmacSha1(password, com.obriBex.sdk.util.SdkConfig.secret));

        // LinkedHashMap keeps insertion order. The signed string follows this put order, not
        // alphabetical order.
        signParams = new LinkedHashMap<>();
        signParams.put("gameId", com.obriBex.sdk.util.SdkConfig.gameCode);
        signParams.put("uid", loginUid);
        signParams.put("channel", channelName);
        signParams.put("deviceId", deviceId);
        signParams.put("token", loginToken);
        signParams.put("email", email);
        signParams.put("password", pwd);

        // The keys are copied out in map order, so the loop below visits them in put order.
        signKeys = new ArrayList<>();
        for (String paramName : signParams.keySet()) {
            signKeys.add(paramName);
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < signKeys.size(); i++) {
            String key = signKeys.get(i);
            // Every pair, including the last, ends with "&". Example:
            // gameId=G&uid=U&channel=C&deviceId=D&token=T&email=E&password=P& followed by appKey
            // is the text passed to MD5.
            stringBuffer.append(key + "=" + signParams.get(key) + "&");
        }

        // appKey is the value stored by SdkLifecycle.onInit, so the sign depends on init having
        // run first.
        String sign = CommonUtils.md5(stringBuffer.toString() + com.obriBex.sdk.util.SdkConfig.appKey);
        AppUtils.logDebug(logTag, "platformLoginUrl:=" + "==" + bindEmailUrl);
        // The body fields repeat the signed values in the same order, with sign added last. A
        // value changed here but not in signParams would differ from what the sign was computed
        // over.
        RequestParams requestParams = new RequestParams(bindEmailUrl);
        requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
        requestParams.addBodyParameter("gameId", com.obriBex.sdk.util.SdkConfig.gameCode);
        requestParams.addBodyParameter("uid", loginUid);
        requestParams.addBodyParameter("channel", channelName);
        requestParams.addBodyParameter("deviceId", deviceId);
        requestParams.addBodyParameter("token", loginToken);
        requestParams.addBodyParameter("email", email);
        requestParams.addBodyParameter("password", pwd);
        requestParams.addBodyParameter("sign", sign);
        // Only onSuccess and onError act; cancellation and completion are ignored.
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                AppUtils.logDebug(logTag, "result:=" + "==" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The cast needs code to be a JSON integer. A missing code or another type
                    // throws, and the catch below only prints the trace, so no toast appears.
                    int code = (Integer) jsonObject.get("code");
                    AppUtils.logDebug(logTag, "gotoBind=jsonObject=" + jsonObject.toString());
                    // Codes other than 0 and the three listed show nothing.
                    if (code == 0) {
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "email", email);
                        // getInstance creates a dialog when none is stored, so isShowing decides
                        // whether one is dismissed.
                        if (BindAccountDialog.getInstance(activity) != null && BindAccountDialog.getInstance(activity).isShowing()) {
                            BindAccountDialog.getInstance(activity).dismiss();
                        }
                        // Closes this dialog without clearing its singleton, so the next
                        // getInstance for this activity returns it and onStart shows the saved
                        // email locked.
                        dismiss();
                        ToastUtil.showToast(appContext, R.string.user_name_bindSuccess);
                    } else if (code == 100103) {
                        ToastUtil.showToast(appContext, R.string.code100103_sdk_user_dot_exist);
                    } else if (code == 100212) {
                        ToastUtil.showToast(appContext, R.string.code100212_user_name_hasbind);
                    } else if (code == 100213) {
                        ToastUtil.showToast(appContext, R.string.code100213_email_error);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.logDebug(logTag, "ex:=" + "==" + ex.toString());
                // A network failure shows a toast and leaves the dialog open with its input, so
                // the user can try again.
                ToastUtil.showToast(appContext, R.string.sdk_network_fail);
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
        super.dismiss();
    }
}
