package com.obriBex.sdk;

import android.app.Application;
import android.content.Context;

import com.obriBex.sdk.util.CrashHandler;

public class SdkApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once at startup; getAppContext returns null until this runs.
        appContext = getApplicationContext();
        CrashHandler.getInstance().init(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
