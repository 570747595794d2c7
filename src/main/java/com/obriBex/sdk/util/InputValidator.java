package com.obriBex.sdk.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * 输入校验
 */
public class InputValidator {

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 6到20位字母或数字，见 register_user_pwd_error
     */
    public static boolean isValidPassword(String pwd) {
        // The whole string must match, so "abc12" (five chars), "secret_1" and null all fail.
        return pwd != null && pwd.matches("[A-Za-z0-9]{6,20}");
    }
}
