package com.obriBex.sdk.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具
 */
public class ToastUtil {

    public static void showToast(Context context, int resId) {
        // The resource is resolved first; an unknown id throws before any toast is made.
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
