/*
 * Looks up resource ids in the host app's package by name and type, reads a dimension in pixels,
 * and turns a string into a lowercase hex MD5 digest; every method is static and keeps no state.
 */
package com.obriBex.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 公共工具
 */

public class CommonUtils {

    public static int getLayoutId(Context context, String layoutName) {
        // getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
        // rather than an exception.
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    public static int getStyleId(Context context, String styleName) {
        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }

    public static int getDimenSize(Context context, String dimenName) {
        try {
            Resources res = context.getResources();
            // An unknown name gives id 0, which getDimensionPixelSize rejects with
            // NotFoundException, so the catch turns a missing dimen into 0.
            return res.getDimensionPixelSize(res.getIdentifier(dimenName, "dimen",
                    context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * MD5加密
     * @param string
     * @return
     */
    public static String md5(String string) {
        // Null and empty input both return "" without hashing.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Masking with 0xff turns a negative byte such as -1 into 255, giving "ff"; a byte
                // of 10 gives "a", padded to "0a", so the 16 digest bytes always make 32
                // characters.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
