package com.obriBex.sdk.floatview;

import android.content.Context;

public class DeviceInfo {

    public static int getScreenWidth(Context context) {
        // Uses the current configuration's metrics, so width and height swap on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
