package com.obriBex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.obriBex.sdk.dialog.LoginDialog;
import com.obriBex.sdk.util.SharedPrefsUtils;

/**
 * 登录界面：有登录记录时自动登录，否则（或切换账号时）显示登录弹窗
 */
public class LoginSDKActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        SharedPrefsUtils.getInstance(this);
        // googleWebId is stored only when non-empty, so a missing extra keeps any earlier saved
        // value.
        String googleWebId = intent.getStringExtra("googleWebId");
        if (!TextUtils.isEmpty(googleWebId)) {
            SharedPrefsUtils.putValue(this, "googleWebId", googleWebId);
        }
        String[] permissions = intent.getStringArrayExtra("getPermissions");
        // Runtime permission requests exist only from API 23; older devices ask nothing. This
        // activity does not override onRequestPermissionsResult, so request code 1 gets no result
        // handling.
        if (permissions != null && permissions.length > 0 && Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissions, 1);
        }
        String uid = (String) SharedPrefsUtils.getValue(this, "loginUid", "");
        String token = (String) SharedPrefsUtils.getValue(this, "loginToken", "");
        // Auto-login needs both a saved uid and a saved token. Type "changeAccount" forces the
        // login dialog even when both exist.
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token) && !"changeAccount".equals(intent.getStringExtra("type"))) {
            LoginDialog.getInstance(this).autoLogin(uid, token);
        } else {
            LoginDialog.getInstance(this).show();
        }
    }

    @Override
    protected void onDestroy() {
        // 登录弹窗是单例，随本界面一起释放
        LoginDialog.getInstance(this).dismiss();
        super.onDestroy();
    }
}
