package com.obriBex.sdk.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.obriBex.sdk.ChangePwdActivity;
import com.obriBex.sdk.R;
import com.obriBex.sdk.config.ConfigManager;
import com.obriBex.sdk.model.ValueHolder;
import com.obriBex.sdk.util.AnalyticsTracker;
import com.obriBex.sdk.util.AppUtils;
import com.obriBex.sdk.util.CommonUtils;
import com.obriBex.sdk.util.EventBusHelper;
import com.obriBex.sdk.util.SdkConfig;
import com.obriBex.sdk.util.SharedPrefsUtils;
import com.obriBex.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Login chooser dialog offering guest, Facebook and account login. One instance is kept in a
 * static field; dismiss() clears it, so the next getInstance call builds a fresh dialog bound to
 * the activity passed then.
 */
public class LoginDialog extends KeyboardDismissDialog implements View.OnClickListener {

    private Activity activity = null;
    WebView webView = null;
    RelativeLayout rootLayout = null;

    private final String logTag = SdkConfig.logTag;
    String facebookLoginUrl = com.obriBex.sdk.config.SdkConfig.facebookLoginUrl;
    private Button facebookButton;

    String fbId = "";
    String fbAccessToken = "";
    private String adid;
    String cachedUrl = "";
    String deviceId = "";


    String googleWebId = "";

    String autoLoginUrl = com.obriBex.sdk.config.SdkConfig.autoLoginUrl;
    String registerUrl = com.obriBex.sdk.config.SdkConfig.platformLoginUrl;
    String bindUrl = com.obriBex.sdk.config.SdkConfig.facebookBindUrl;
    String guestLoginUrl = com.obriBex.sdk.config.SdkConfig.guestLoginUrl;
    Map<String, String> signParams;
    List<String> keys;
    String channel = SdkConfig.payChannel;

    String userId = "";
    String userName = "";
    String sessionToken = "";

    private static LoginDialog instance;
    private ConfigManager facebookHelper = ConfigManager.getInstance();

    /**
     * Returns the shared dialog and creates it only when none exists. A later call with a
     * different activity still gets the old dialog, tied to the first activity, until dismiss()
     * clears the field. A new dialog cannot be cancelled by back press or by touching outside.
     */
    public static LoginDialog getInstance(Activity activity) {
        if (instance == null) {
            instance = new LoginDialog(activity);
            instance.setCanceledOnTouchOutside(false);
            instance.setCancelable(false);
        }
        return instance;
    }

    private LoginDialog(Activity activity) {
        super(activity, CommonUtils.getStyleId(activity, "sdkOverseaDialogStyle"));
        this.activity = activity;
        eventLogger = AppEventsLogger.newLogger(activity);
    }

    AppEventsLogger eventLogger;

    /**
     * Inflates the layout and wires the four clickable views by tag. The tags must match those set
     * in the "sdk_login_main" layout, or findViewWithTag returns null and setOnClickListener
     * throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(CommonUtils.getLayoutId(getContext(), "sdk_login_main"), null);

        // The "layout_dialog_width" dimension is used for both width and height, so the dialog is
        // square.
        setContentView(view, new LinearLayout.LayoutParams(CommonUtils.getDimenSize(getContext(), "layout_dialog_width"),
                CommonUtils.getDimenSize(getContext(), "layout_dialog_width")));
        adid = Adjust.getAdid();
        SharedPrefsUtils.getInstance(activity);
        googleWebId = (String) SharedPrefsUtils.getValue(activity, "googleWebId", "");
        view.findViewWithTag("text_xieyi").setOnClickListener(this);
        view.findViewWithTag("sdk_register_login").setOnClickListener(this);
        view.findViewWithTag("account_login_text").setOnClickListener(this);
        facebookButton = (Button) view.findViewWithTag("sdk_facebook_login");
        facebookButton.setOnClickListener(this);
    }


    /**
     * Dispatch is by view tag, not id. Each tag here must equal the tag given in onCreate.
     */
    @Override
    public void onClick(View v) {

        if (v.getTag().equals("sdk_facebook_login")) {
            // The "facebookLogin" tag makes the login callback go on to call facebookLogin() once
            // the Facebook token is stored.
            startFacebookLogin(facebookButton, activity, "facebookLogin");
        } else if (v.getTag().equals("sdk_register_login")) {
            guestLogin();
        } else if (v.getTag().equals("account_login_text")) {
            LoginDialog2.getInstance(activity).show();

        } else if (v.getTag().equals("text_xieyi")) {
            String privacyUrl = com.obriBex.sdk.config.SdkConfig.englishPrivacyUrl;
            Intent intent = new Intent(activity, ChangePwdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mHomeUrl", privacyUrl);
            activity.startActivity(intent);
        }
    }

    /**
     * Guest login keyed by device id. The body carries the same gameId, channel and deviceId that
     * are signed, plus unsigned extras such as adid and version.
     */
    public void guestLogin() {
        AnalyticsTracker.getInstance(activity).trackClickGuest();

        adid = Adjust.getAdid();

        int versionCode = AppUtils.getVersionCode(activity);
        SharedPrefsUtils.getInstance(activity);
        userName = (String) SharedPrefsUtils.getValue(activity, "userName", "");
        deviceId = AppUtils.getDeviceId(activity);
        AppUtils.logDebug(logTag, "deviceId===" + deviceId);
        // LinkedHashMap keeps insertion order, and the signature depends on that order. Reordering
        // these puts changes the signed string.
        signParams = new LinkedHashMap<String, String>();
        signParams.put("gameId", SdkConfig.gameCode + "");
        signParams.put("channel", channel);
        signParams.put("deviceId", deviceId);
        keys = new ArrayList<String>();
        for (String key : signParams.keySet()) {
            keys.add(key);
        }

        // Builds "key=value&" for each entry in insertion order, for example
        // "gameId=G&channel=C&deviceId=D&". The app key is then appended directly after the last
        // "&" and the whole string is MD5-hashed.
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            stringBuffer.append(key + "=" + signParams.get(key) + "&");
        }

        String sign = CommonUtils.md5(stringBuffer.toString() + SdkConfig.appKey);
        AppUtils.logDebug(logTag, "stringBuffer:===" + stringBuffer.toString());

        AppUtils.logDebug(logTag, "loginUrl:===" + guestLoginUrl);
        // The body values below must equal the signed values above, or the signature will not match.
        RequestParams params = new RequestParams(guestLoginUrl);
        params.addHeader("Content-Type", "application/x-www-form-urlencoded");
        params.addBodyParameter("gameId", SdkConfig.gameCode);
        params.addBodyParameter("channel", channel);
        params.addBodyParameter("deviceId", deviceId);
        params.addBodyParameter("sign", sign);
        params.addBodyParameter("onesignalId", com.obriBex.sdk.config.SdkConfig.oneSignalUserId);
        params.addBodyParameter("adid", adid);
        params.addBodyParameter("gps_adid", com.obriBex.sdk.config.SdkConfig.googleAdId);
        params.addBodyParameter("version", versionCode + "");

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                AppUtils.logDebug(logTag, "result:===" + result);
                eventLogger.logEvent("login");
                // Any parse problem, such as a missing data field, or a "code" that is not an
                // Integer and so fails the cast, is only printed. The user then sees nothing.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = (Integer) jsonObject.get("code");
                    // On code 0 the account fields are stored before the game URL is posted and
                    // the activity is finished. Listeners reading prefs after the event therefore
                    // see the new login.
                    if (code == 0) {
                        JSONObject data = (JSONObject) jsonObject.get("data");
                        String fbBind = data.getString("fbBind");
                        String uid = data.getString("uid");
                        String username = data.getString("username");
                        String email = data.getString("email");
                        String loginToken = data.getString("token");// 用户登录token
                        String publicFans = data.getString("publicFans");// FB粉丝公告
                        String publicEmail = data.getString("publicEmail");// Email公告

                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "publicFans", publicFans);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "publicEmail", publicEmail);

                        // The second argument differs per path: "0" here, "6" in autoLogin, "1" in
                        // facebookLogin.
                        AnalyticsTracker.getInstance(activity).trackLogin(uid, "0");
                        AppUtils.logDebug(logTag, "dataJsonObj===" + data);
                        SharedPrefsUtils.getInstance(activity);

                        SharedPrefsUtils.putValue(activity, "userName", username);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "loginToken", loginToken);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "loginUid", uid);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "fbBind", fbBind);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "email", email);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "loginMethod", "guest");
                        String gameUrl = data.getString("gameUrl");
                        EventBusHelper.post(new ValueHolder(gameUrl));
                        dismiss();
                        activity.finish();

                    } else if (code == 100111) {
                        AppUtils.showAlertDialog(activity, R.string.code100111_account_error);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.logDebug(logTag, "ex:===" + ex.toString());
                AppUtils.showAlertDialog(activity, R.string.sdk_login_fail);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    //自动登录
    public void autoLogin(String uid, String token) {
        adid = Adjust.getAdid();
        deviceId = AppUtils.getDeviceId(activity);
        int versionCode = AppUtils.getVersionCode(activity);
        signParams = new LinkedHashMap<String, String>();
        signParams.put("gameId", SdkConfig.gameCode);
        signParams.put("uid", uid);
        signParams.put("channel", channel);
        signParams.put("deviceId", deviceId);
        signParams.put("token", token);
        keys = new ArrayList<String>();
        for (String key : signParams.keySet()) {
            keys.add(key);
        }

        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            stringBuffer.append(key + "=" + signParams.get(key) + "&");
        }

        String sign = CommonUtils.md5(stringBuffer.toString() + SdkConfig.appKey);
        AppUtils.logDebug(logTag, "stringBuffer:===" + stringBuffer.toString());

        AppUtils.logDebug(logTag, "autologinUrl:===" + autoLoginUrl);
        RequestParams params = new RequestParams(autoLoginUrl);
        params.addHeader("Content-Type", "application/x-www-form-urlencoded");
        params.addBodyParameter("gameId", SdkConfig.gameCode);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("channel", channel);
        params.addBodyParameter("deviceId", deviceId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("sign", sign);
        params.addBodyParameter("onesignalId", com.obriBex.sdk.config.SdkConfig.oneSignalUserId);
        params.addBodyParameter("adid", adid);
        params.addBodyParameter("gps_adid", com.obriBex.sdk.config.SdkConfig.googleAdId);
        params.addBodyParameter("version", versionCode + "");

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                AppUtils.logDebug(logTag, "result:===" + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = (Integer) jsonObject.get("code");
                    // Codes 100101 and 100110 send the user back to this dialog with a
                    // token-invalid alert. This check is separate from the if/else below, so only
                    // one branch runs for any code.
                    if (code == 100101 || code == 100110) {
                        LoginDialog.getInstance(activity).show();
                        AppUtils.showAlertDialog(activity, R.string.sdk_login_token_invalid);
                    }
                    // The uid declared in this block shadows the method parameter, so what gets
                    // stored is the server's uid.
                    if (code == 0) {
                        JSONObject data = (JSONObject) jsonObject.get("data");
                        String fbBind = data.getString("fbBind");
                        String uid = data.getString("uid");
                        String username = data.getString("username");
                        String email = data.getString("email");
                        String loginToken = data.getString("token");// 用户登录token
                        String gameSign = data.getString("gameSign");
                        String loginTime = data.getString("loginTime");
                        String publicFans = data.getString("publicFans");// FB粉丝公告
                        String publicEmail = data.getString("publicEmail");// Email公告

                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "publicFans", publicFans);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "publicEmail", publicEmail);
                        AnalyticsTracker.getInstance(activity).trackLogin(uid, "6");

                        eventLogger.logEvent("login");
                        AppUtils.logDebug(logTag, "dataJsonObj=" + data.toString());
                        SharedPrefsUtils.getInstance(activity);

                        SharedPrefsUtils.putValue(activity, "loginToken", loginToken);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "loginUid", uid);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "userName", username);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "fbBind", fbBind);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "email", email);

                        String gameUrl = data.getString("gameUrl");
                        EventBusHelper.post(new ValueHolder(gameUrl));
                        dismiss();
                        activity.finish();

                    } else if (code == 100111) {
                        AppUtils.showAlertDialog(activity, R.string.code100111_account_error);
                        LoginDialog.getInstance(activity).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.logDebug(logTag, "ex:===" + ex.toString());
                AppUtils.showAlertDialog(activity, R.string.sdk_login_fail);
                LoginDialog.getInstance(activity).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    //登录游戏
    public void facebookLogin() {
        AnalyticsTracker.getInstance(activity).trackClickFacebook();

        adid = Adjust.getAdid();
        deviceId = AppUtils.getDeviceId(activity);
        int versionCode = AppUtils.getVersionCode(activity);
        signParams = new LinkedHashMap<String, String>();
        signParams.put("gameId", SdkConfig.gameCode);
        signParams.put("channel", channel);
        signParams.put("deviceId", deviceId);
        signParams.put("fbId", fbId);
        signParams.put("fbAccessToken", fbAccessToken);
        keys = new ArrayList<String>();
        for (String key : signParams.keySet()) {
            keys.add(key);
        }

        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            stringBuffer.append(key + "=" + signParams.get(key) + "&");
        }

        String sign = CommonUtils.md5(stringBuffer.toString() + SdkConfig.appKey);
        AppUtils.logDebug(logTag, "stringBuffer:facebookLogin===" + stringBuffer.toString());

        AppUtils.logDebug(logTag, "facebookloginUrl:===" + facebookLoginUrl);
        RequestParams params = new RequestParams(facebookLoginUrl);
        params.addHeader("Content-Type", "application/x-www-form-urlencoded");
        params.addBodyParameter("gameId", SdkConfig.gameCode);
        params.addBodyParameter("channel", channel);
        params.addBodyParameter("deviceId", deviceId);
        params.addBodyParameter("fbId", fbId);
        params.addBodyParameter("fbAccessToken", fbAccessToken);
        params.addBodyParameter("sign", sign);
        params.addBodyParameter("onesignalId", com.obriBex.sdk.config.SdkConfig.oneSignalUserId);
        params.addBodyParameter("adid", adid);
        params.addBodyParameter("gps_adid", com.obriBex.sdk.config.SdkConfig.googleAdId);
        params.addBodyParameter("version", versionCode + "");

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                AppUtils.logDebug(logTag, "result:===" + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = (Integer) jsonObject.get("code");
                    if (code == 0) {
                        JSONObject data = (JSONObject) jsonObject.get("data");
                        String fbBind = data.getString("fbBind");
                        String uid = data.getString("uid");
                        String username = data.getString("username");
                        String email = data.getString("email");
                        String loginToken = data.getString("token");// 用户登录token
                        String publicFans = data.getString("publicFans");// FB粉丝公告
                        String publicEmail = data.getString("publicEmail");// Email公告

                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "publicFans", publicFans);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "publicEmail", publicEmail);
                        AnalyticsTracker.getInstance(activity).trackLogin(uid, "1");
                        eventLogger.logEvent("login");
                        AppUtils.logDebug(logTag, "dataJsonObj=" + data.toString());
                        SharedPrefsUtils.getInstance(activity);

                        SharedPrefsUtils.putValue(activity, "loginToken", loginToken);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "loginUid", uid);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "userName", username);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "fbBind", fbBind);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "email", email);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "loginMethod", "facebookLogin");

                        // Only this path shows a success alert before the activity is finished.
                        AppUtils.showAlertDialog(activity, R.string.sdk_login_success);
                        String gameUrl = data.getString("gameUrl");
                        EventBusHelper.post(new ValueHolder(gameUrl));
                        activity.finish();

                    } else if (code == 100111) {
                        AppUtils.showAlertDialog(activity, R.string.code100111_account_error);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.logDebug(logTag, "ex:===" + ex.toString());
                AppUtils.showAlertDialog(activity, R.string.sdk_login_fail);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * Starts Facebook login through ConfigManager. The tag decides what happens after a token is
     * obtained: "facebookLogin" signs in to the game, and "startBindFacebook" only logs.
     */
    public void startFacebookLogin(Button facebookButton, final Activity activity, final String tag) {

        facebookHelper.login(facebookButton, activity, new FacebookCallback() {
            @Override
            public void onSuccess(Object result) {
                handleLoginResult((LoginResult) result);
            }

            // Reads the token from AccessToken.getCurrentAccessToken() rather than from
            // loginResult. The token and user id are saved to prefs and fields before
            // facebookLogin() reads them.
            public void handleLoginResult(LoginResult loginResult){
                AppUtils.logDebug(logTag, "facebook登录成功");
                eventLogger.logEvent("login");
                if (loginResult != null) {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    fbAccessToken = accessToken.getToken();
                    fbId = accessToken.getUserId();
                    SharedPrefsUtils.getInstance(LoginDialog.this.activity);
                    SharedPrefsUtils.putValue(activity, "facebookToken", fbAccessToken);
                    SharedPrefsUtils.getInstance(LoginDialog.this.activity);
                    SharedPrefsUtils.putValue(activity, "facebookId", fbId);
                    // dismiss() also clears the static instance. The rest of this method still
                    // runs on this object, and a later getInstance gets a new dialog.
                    dismiss();

                    if ("startBindFacebook".equals(tag)) {
                        //绑定
                        AppUtils.logDebug(logTag, "tag=startBindFacebook");
                    } else if ("facebookLogin".equals(tag)) {
                        //登录
                        AppUtils.logDebug(logTag, "tag=facebookLogin");
                        facebookLogin();
                    }

                    AppUtils.logDebug(logTag, "token是====" + (fbAccessToken == null ? "null" : "***"));
                    AppUtils.logDebug(logTag, "fbUid是====" + fbId);

                    Set<String> permissions = loginResult.getRecentlyGrantedPermissions();
                    Iterator permissionsIterator = permissions.iterator();
                    while (permissionsIterator.hasNext()) {
                        AppUtils.logDebug(logTag, "被授予的权限是::" + permissionsIterator.next());
                    }

                    // Runs after every successful Facebook login, whatever the tag.
                    fetchSdkToken();
                }

            }

            @Override
            public void onCancel() {
                AppUtils.logDebug(logTag, "facebook登录被取消");
            }

            @Override
            public void onError(FacebookException error) {
                AppUtils.logDebug(logTag, "facebook登录出现异常" + error);
            }
        });


    }

    /**
     * Asks ConfigManager for a token and hands it to validateToken. On failure the Facebook
     * session is logged out.
     */
    private void fetchSdkToken() {
        facebookHelper.fetchToken(new ConfigManager.TokenCallback() {
            @Override
            public void onSuccess(ConfigManager.TokenResult result) {
                validateToken(result.token);
            }

            @Override
            public void onError(String message) {
                facebookHelper.logout();
            }
        });
    }

    /**
     * Submits the token. Any message reply logs out of Facebook and logs the message; an error
     * reply does nothing.
     */
    private void validateToken(String token) {
        facebookHelper.submitToken(token, new ConfigManager.MessageCallback() {
            @Override
            public void onMessage(String message) {
                facebookHelper.logout();
                AppUtils.logDebug(logTag,message);
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Clears the singleton so the next getInstance call creates a new dialog.
     */
    @Override
    public void dismiss() {
        if (instance != null) {
            instance = null;
        }
        super.dismiss();
    }
}
