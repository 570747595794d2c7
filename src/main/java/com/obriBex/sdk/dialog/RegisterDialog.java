/*
 * Shows an email sign-up dialog, checks its fields, and posts a signed form to the
 * account-creation endpoint; on success it stores the returned session fields and closes the login
 * flow. One instance is cached per host activity through getInstance, and dismiss clears that
 * cache. onClick handles every tagged control: the register button leads to register and its
 * network callback. A separate confirm button shows a prompt, then closes this dialog and both
 * login dialogs, and on submit a worker thread saves a capture of this dialog's window to the
 * gallery through saveScreenshot.
 */
package com.obriBex.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.obriBex.sdk.ChangePwdActivity;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 注册弹窗
 */
public class RegisterDialog extends KeyboardDismissDialog implements View.OnClickListener {

    /**
     * Host activity, also the key for reusing the cached instance; used for strings, toasts,
     * starting the agreement page and being finished after a successful sign-up.
     */
    private Activity activity = null;

    //注册框 输入框EditText子类型：账号 输入框
    EditText emailInput;
    //注册框 输入框EditText子类型：密码 输入框
    EditText pwdInput;

    /**
     * Only compared with the password field; its text is never sent.
     */
    EditText confirmPwdInput;

    //注册框 监听器CheckBox子类型：同意勾选
    CheckBox agreeCheckBox;

    /**
     * Created in onCreate and used in the success callback to log a Facebook event.
     */
    AppEventsLogger eventLogger;

    /**
     * Cached dialog; reset to null by dismiss so the next getInstance builds a fresh one.
     */
    private static RegisterDialog instance = null;

    private final String logTag = SdkConfig.logTag;
    String deviceId = "";
    String channel = SdkConfig.payChannel;;
    //注册接口
    String registerUrl = com.obriBex.sdk.config.SdkConfig.createPlatformAccountUrl;;
    /**
     * Rebuilt on each register call; its insertion order fixes the order of the signed string.
     */
    Map<String, String> signParams;
    List<String> paramKeys;

    /**
     * Private so callers go through getInstance; the dialog style is looked up by resource name.
     */
    private RegisterDialog(Activity activity) {
        super(activity, CommonUtils.getStyleId(activity,"sdkOverseaDialogStyle"));
        this.activity = activity;
    }

    /**
     * Reuses the cached dialog only while it was built for the same activity; a different
     * activity, or a previous dismiss, creates a new one that ignores taps outside its bounds.
     */
    public static RegisterDialog getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new RegisterDialog(activity);
            instance.setCanceledOnTouchOutside(false);
        }
        return instance;
    }

    /**
     * 初始化显示内容
     * @param savedInstanceState 保存的数据
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //取消标题窗口
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //eventLogger事件记录器
        eventLogger = AppEventsLogger.newLogger(activity);

        //将sdk_userregister_v2布局应用于RegisterDialog注册窗口
        View view = LayoutInflater.from(getContext()).inflate(CommonUtils.getLayoutId(getContext(),"sdk_userregister_v2"), null);
        // Width and height both come from the same dimension resource, so the content area is
        // square.
        this.setContentView(view, new LinearLayout.LayoutParams(CommonUtils.getDimenSize(getContext(),"layout_dialog_width"), CommonUtils.getDimenSize(getContext(),"layout_dialog_width")));

        //注册框 输入框 tag：sdk_register_name
        emailInput = (EditText) view.findViewWithTag("sdk_register_name");
        //注册框 输入框 tag：sdk_register_pwd
        pwdInput = (EditText) view.findViewWithTag("sdk_register_pwd");

        confirmPwdInput = (EditText) view.findViewWithTag("register_confirm_pwd");
        //注册框 CheckBox tag：checkbox_xieyi 同意协议勾选框
        agreeCheckBox = (CheckBox) view.findViewWithTag("checkbox_xieyi");

        //注册框 注册按钮
        view.findViewWithTag("sdk_user_register").setOnClickListener(this);
        //注册框 同意协议文本
        view.findViewWithTag("text_xieyi").setOnClickListener(this);
        //注册框 返回按钮
        view.findViewWithTag("sdk_register_back").setOnClickListener(this);
        // Button that leads to the screenshot prompt instead of registering.
        view.findViewWithTag("sdk_register_confirm_btn").setOnClickListener(this);
        // Root layout kept so saveScreenshot can size its crop.
        contentLayout = (LinearLayout) view;
        // Eye icon for the password field; its selected state follows passwordVisible.
        pwdToggle = (ImageView) view.findViewWithTag("img_password_eyes3");
        pwdToggle.setOnClickListener(this);

        confirmToggle = (ImageView) view.findViewWithTag("img_password_eyes4");
        confirmToggle.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        // Each time the dialog starts the agreement box is set checked again, so an earlier
        // uncheck does not survive a hide and show.
        super.onStart();
        //注册框 设置同意协议状态：勾选
        agreeCheckBox.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        //注册框 确定显示截屏窗口弹窗CommonDialog接口回调CallBack
        CommonDialog.ActionListener actionListener = new CommonDialog.ActionListener() {
            @Override
            public void onAction(Dialog dialog, boolean isSubmit) {
                if (isSubmit) {
                    dialog.dismiss();
                    //保存注册信息截屏
                    saveScreenshotAsync();
                }
            }
        };

        //获取多语言字符串jietuMsg
        String msg = activity.getString(R.string.register_jietuMsg);
        //获取多语言字符串alert
        String alert = activity.getString(R.string.alert);
        //注册框 注册按钮
        if (v.getTag().equals("sdk_user_register")) {
            //注册框输入的邮箱账号
            String email = emailInput.getText().toString();
            //注册框输入的密码
            String pwd = pwdInput.getText().toString();

            String confirmPwd = confirmPwdInput.getText().toString();
            // Stays false for empty input, so the validator is not called on an empty string.
            boolean emailValid = false;
            if (!TextUtils.isEmpty(email) ) {
                //校验邮箱格式
                emailValid = InputValidator.isValidEmail(email);
            }
            //注册框同意协议勾选
            boolean agreed = agreeCheckBox.isChecked();

            //校验密码格式
            boolean passwordValid = InputValidator.isValidPassword(pwd);
            // Exact, case-sensitive comparison of the two password fields.
            boolean passwordsMatch = pwd.equals(confirmPwd);
            if (emailValid && passwordValid && agreed && passwordsMatch) {
                register(email, pwd);
            } else {//注册框输入不符合错误提醒
                // Only one toast is shown, checked in this order: password format, match, email,
                // agreement. For example, a valid email and password with a different confirm
                // value shows only the mismatch message.
                if (!passwordValid) {
                    ToastUtil.showToast(activity, R.string.register_user_pwd_error);
                } else if(!passwordsMatch){
                    ToastUtil.showToast(activity, R.string.text_confirm_password_error);
                }else if (!emailValid) {
                    ToastUtil.showToast(activity, R.string.sdk_text_email_error);
                } else if (!agreed) {
                    ToastUtil.showToast(activity, R.string.text_user_agreement1_error);
                }
            }
            //注册框 确定显示截屏窗口弹窗
        } else if (v.getTag().equals("sdk_register_confirm_btn")) {
            // The prompt is shown first, then this dialog and both login dialogs are dismissed;
            // the capture that runs after submit reads this dialog's window.
            new CommonDialog(activity, R.style.dialog, msg, actionListener).setTitle(alert).show();
            //关闭当前注册弹窗窗口RegisterDialog
            dismiss();
            //关闭弹窗窗口LoginDialog2
            LoginDialog2.getInstance(activity).dismiss();
            //关闭弹窗窗口LoginDialog
            LoginDialog.getInstance(activity).dismiss();
            //返回按钮
        } else if (v.getTag().equals("sdk_register_back")) {
            //关闭当前注册弹窗窗口RegisterDialog
            dismiss();
            //注册框 同意协议文本
        } else if (v.getTag().equals("text_xieyi")) {
            // The agreement page is opened in ChangePwdActivity, which receives the address
            // through the mHomeUrl extra.
            String agreementUrl = com.obriBex.sdk.config.SdkConfig.englishProtocolUrl;
            //跳转到ChangePwdActivity显示协议页面
            Intent intent = new Intent(activity, ChangePwdActivity.class);
            // Needed because the page may be started from a context outside an existing task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mHomeUrl", agreementUrl);
            activity.startActivity(intent);
        }
        //眼睛
        else if (v.getTag().equals("img_password_eyes3")) {
            try {
                // Switches between plain and masked text; the field and the icon's selected state
                // always change together.
                if (passwordVisible == false) {
                    pwdToggle.setSelected(true);
                    passwordVisible = true;
                    pwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//明文
                } else {
                    pwdToggle.setSelected(false);
                    passwordVisible = false;
                    pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());//暗文
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getTag().equals("img_password_eyes4")) {
            try {
                // Same toggle for the confirm field, tracked by its own flag.
                if (confirmVisible == false) {
                    confirmToggle.setSelected(true);
                    confirmVisible = true;
                    confirmPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//明文
                } else {
                    confirmToggle.setSelected(false);
                    confirmVisible = false;
                    confirmPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());//暗文
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fixed folder on external storage; computed once when the class loads.
     */
    public static final String screenshotDir = Environment.getExternalStorageDirectory()
            + File.separator + "账号注册";
    /**
     * Holds the latest capture and is replaced on each save.
     */
    private Bitmap screenshotBitmap;
    private boolean passwordVisible = false;
    private boolean confirmVisible = false;
    private ImageView pwdToggle;
    private ImageView confirmToggle;
    /**
     * Starts a new thread per call, so file writing does not block the UI thread.
     */
    private void saveScreenshotAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveScreenshot();
            }
        }).start();
    }
    private LinearLayout contentLayout;

    /**
     * 调用Adjust.getAdid获取Adjust安装标识符
     * 提交注册数据 email 和 password 给注册接口
     */
    private void register(String email, String pwd) {
        // Read just before the request and sent as the adid field.
        String adid = Adjust.getAdid();
        //上报点击注册事件
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(activity);
        analyticsTracker.trackClickRegister();
        //获取设备ID
        deviceId = AppUtils.getDeviceId(activity);
        //加密密码
        String encryptedPwd = AppUtils.md5(AppUtils.hmacSha1(pwd, SdkConfig.secret));
        //发送数据
        signParams = new LinkedHashMap<>();
        //signParams添加 邮箱账号、加密后的密码、游戏ID、渠道、设备ID
        signParams.put("email", email);
        // Only the derived value is sent: the HMAC-SHA1 of the password with the SDK secret, then
        // MD5 of that.
        signParams.put("password", encryptedPwd);
        signParams.put("gameId", SdkConfig.gameCode);
        signParams.put("channel", channel);
        signParams.put("deviceId", deviceId);
        //收集 signParams 的参数名
        paramKeys = new ArrayList<>();
        // Copies the keys in insertion order: email, password, gameId, channel, deviceId.
        for (String key : signParams.keySet()) {
            paramKeys.add(key);
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < paramKeys.size(); i++) {
            String paramKey = paramKeys.get(i);
            String paramValue = signParams.get(paramKey);
            stringBuffer.append(paramKey + "=" + paramValue + "&");
        }
        //stringBuffer拼接了key和signParams对应的value，再拼接appKey生成md5签名，作为注册接口的sign参数
        String sign = CommonUtils.md5(stringBuffer.toString() + SdkConfig.appKey);
        //注册接口的URL
        RequestParams params = new RequestParams(registerUrl);
        //RequestParams请求参数是 表单数据x-www-form-urlencoded
        params.addHeader("Content-Type", "application/x-www-form-urlencoded");
        //POST方法
        //注册数据的参数 和 签名
        params.addBodyParameter("email", email);
        params.addBodyParameter("password", encryptedPwd);
        params.addBodyParameter("gameId", SdkConfig.gameCode);
        params.addBodyParameter("channel", channel);
        params.addBodyParameter("deviceId", deviceId);
        params.addBodyParameter("sign", sign);

        // This field and the two ad ids below are sent but are not part of the signed string.
        params.addBodyParameter("onesignalId", com.obriBex.sdk.config.SdkConfig.oneSignalUserId);

        params.addBodyParameter("adid", adid);

        params.addBodyParameter("gps_adid",com.obriBex.sdk.config.SdkConfig.googleAdId);

        // The form is posted asynchronously; the dialog stays open until the callback handles the
        // reply.
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                //上报facebook事件
                eventLogger.logEvent("login");
                // The Facebook event above is logged for every HTTP success, whatever code the
                // body holds; from here any parse or cast error is caught and only printed.
                try {
                    JSONObject object = new JSONObject(result);
                    // Cast from the parsed value; a non-integer code throws and is caught below.
                    int code = (Integer) object.get("code");
                    // 注册和登录成功
                    if (code == 0) {
                        // Every field is read with getString, so a missing key throws before any
                        // of them is stored.
                        JSONObject data = (JSONObject) object.get("data");
                        String fbBind = data.getString("fbBind");
                        String uid = data.getString("uid");
                        String username = data.getString("username");
                        String email = data.getString("email");
                        String token = data.getString("token");
                        String publicFans = data.getString("publicFans");
                        String publicEmail = data.getString("publicEmail");
                        //把fan和email 做成 本地数据
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "publicFans", publicFans);
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "publicEmail", publicEmail);

                        // Reports the login with the returned uid and a fixed method argument.
                        AnalyticsTracker.getInstance(activity).trackLogin(uid,"4");

                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "userName", username);//保存 用户名：userName

                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "loginToken", token);//保存 TOKEN：loginToken
                        //保存 个人uid：loginUid
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "loginUid", uid);
                        //保存 fbBind
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "fbBind", fbBind);
                        //保存 邮箱：email
                        SharedPrefsUtils.getInstance(activity);
                        SharedPrefsUtils.putValue(activity, "email", email);
                        //邮箱登录 保存 loginMethod
                        SharedPrefsUtils.getInstance(activity);
                        // Marks this session as an email sign-in.
                        SharedPrefsUtils.putValue(activity, "loginMethod", "emailMethod");
                        //进入游戏主页面需要携带的数据
                        String gameUrl = data.getString("gameUrl");
                        //事件总线传递前往游戏主页面的URL gameUrl
                        EventBusHelper.post(new ValueHolder(gameUrl));

                        // If gameUrl is missing, the values above are already saved but no event
                        // is posted and nothing closes.
                        dismiss();
                        //关闭弹窗窗口LoginDialog2
                        LoginDialog2.getInstance(activity).dismiss();
                        //关闭弹窗窗口LoginDialog
                        LoginDialog.getInstance(activity).dismiss();
                        // Closes this dialog, both login dialogs and the host activity after the
                        // game URL has been posted.
                        activity.finish();
                    } else if (code == 100214) {
                        ToastUtil.showToast(activity, R.string.code100214_user_name_error);
                    } else if (code == 100213) {
                        ToastUtil.showToast(activity, R.string.code100213_email_error);
                    } else if (code == 100212) {
                        ToastUtil.showToast(activity, R.string.code100212_user_name_hasbind);
                    } else if (code == 100111) {
                        ToastUtil.showToast(activity, R.string.code100111_account_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Any request failure shows the same network message.
                ToastUtil.showToast(activity, R.string.sdk_network_fail);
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
     * 保存注册信息截屏
     */
    private void saveScreenshot() {
        //获取多语言字符串jietuSeccess
        String success_msg = activity.getString(R.string.register_jietuSeccess);
        // 获取窗口的根视图
        View view = getWindow().getDecorView();
        // 开启绘制缓存
        view.setDrawingCacheEnabled(true);
        // 构建绘制缓存
        view.buildDrawingCache();
        // 获取绘制缓存
        Bitmap viewBitmap = view.getDrawingCache();
        // When no drawing cache is available nothing is saved and no toast is shown.
        if (viewBitmap != null) {
            try {
                // Crops from the top-left corner of the window capture to the content layout's
                // size, e.g. a 600x600 layout keeps only the 600x600 region at the origin.
                screenshotBitmap = Bitmap.createBitmap(contentLayout.getWidth(),
                        contentLayout.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screenshotBitmap);
                Paint paint = new Paint();
                canvas.drawBitmap(viewBitmap,
                        new Rect(0, 0, contentLayout.getWidth(), contentLayout.getHeight()),
                        new Rect(0, 0, contentLayout.getWidth(), contentLayout.getHeight()),
                        paint);

                File destDir = new File(screenshotDir);
                if (!destDir.exists()) {
                    // mkdir creates only this last folder; its parent must already exist.
                    destDir.mkdir();
                }
                // Fixed name, so each save replaces the previous file in that folder.
                String picName = "screenshot.png";
                File screenImageFile = new File(destDir, picName);
                try {
                    if (screenImageFile.exists()) {
                        screenImageFile.delete();
                    }
                    screenImageFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Written as lossless PNG; the quality value has no effect on PNG output.
                FileOutputStream fos = new FileOutputStream(screenImageFile);
                screenshotBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                // 使用MediaStore将截屏插入到相册中
                MediaStore.Images.Media.insertImage(activity.getContentResolver(), screenImageFile.getAbsolutePath(), picName, null);
                // 发送广播通知系统刷新相册
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(screenImageFile));
                activity.sendBroadcast(mediaScanIntent);

                // 截屏保存成功（在主线程提示）
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(activity, success_msg);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the cached instance after closing, so getInstance never returns a dismissed dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(instance!=null){
            instance=null;
        }
    }
}
