/*
 * Replaces the process's default uncaught-exception handler. init stores the context and the
 * previous handler, then installs this singleton. On a crash, handleException shows a toast on a
 * new looper thread and gathers the package version and Build fields into deviceInfo.
 * reportCrashInfo then joins that data with the stack traces and posts the text through xUtils,
 * after which uncaughtException waits one second and ends the process. init must run before any
 * crash, because the stored context is used for both the toast and the package lookup.
 */
package com.obriBex.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;


import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 全局异常捕获工具类
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = SdkConfig.logTag;
    // Context对象
    private Context context;
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;
    // CrashHandler实例
    private static CrashHandler instance = new CrashHandler();
    /**
     * Kept across crashes in the same process; later puts overwrite entries with the same key.
     */
    private Map<String, String> deviceInfo = new HashMap<String, String>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
            Locale.CHINA);
    /**
     * Text shown in the crash toast.
     */
    private String crashTipMessage = "应用开小差了，稍后重启下，亲！";

    /**
     * Private, so the eagerly created static instance is the only one.
     */
    private CrashHandler() {
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        this.context = context;
        // Keeps the previous handler so that a crash which handleException declines can still
        // reach it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        AppUtils.logDebug(TAG, "收集错误初始化");
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable, so the previous handler runs
        // only in that case. Every other crash takes the exit path below.
        if (!handleException(ex) && defaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The one-second pause gives the toast thread and the asynchronous upload time to
                // start before the process ends. The upload itself is not awaited.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                AppUtils.logDebug("error : ", e.toString());
                e.printStackTrace();
            }
            // 退出程序
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
     *
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(final Throwable ex) {
        if (ex == null) {
            return false;
        }
        // 使用Toast来显示提示信息
        new Thread() {
            @Override
            public void run() {
                // Showing a Toast needs a Looper on the calling thread, so this new thread
                // prepares one and then loops.
                Looper.prepare();
                ex.printStackTrace();
                ToastUtil.showToast(context, crashTipMessage);
                Looper.loop();
            }
        }.start();
        // 收集设备参数信息
        collectDeviceInfo(context);
        // 上传错误信息
        reportCrashInfo(ex);
        return true;
    }

    /**
     * 收集设备参数信息
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A null versionName is stored as the text "null".
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";

                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.logDebug("an error occured when collect package info", e.toString());
        }
        // field.get(null) reads static fields. Any field that throws, including one whose value is
        // null, is skipped after being logged.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                AppUtils.logDebug("an error occured when collect crash info", e.toString());
            }
        }
    }

    StringBuffer crashInfo; // 错误内容

    /**
     * 拼接设备信息与异常堆栈，并上传到服务器
     */
    private void reportCrashInfo(Throwable ex) {
        // Rebuilt on each report, so it holds only the latest crash. Each device entry becomes a
        // key=value line, in HashMap iteration order.
        crashInfo = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            crashInfo.append(key + "=" + value + "\n");
        }
        StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        // Walks the cause chain and prints each cause's trace after the top-level trace.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        crashInfo.append(info.toString());
        AppUtils.logDebug(TAG, crashInfo.toString());
        String errorContent = crashInfo.toString();
        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            String fileName = "crash-" + time + "-" + timestamp + ".log";
            // Any exception while starting the upload is caught and only logged, so the crash path
            // still reaches the exit.
            uploadCrashInfo(crashInfo.toString()); // 上传错误信息到服务器
            AppUtils.logDebug(TAG, "crashInfo==" + crashInfo.toString());

        } catch (Exception e) {
            AppUtils.logDebug(TAG, "an error occured while writing file..." + e);
        }
        return;
    }

    private void uploadCrashInfo(String crashInfo) {
        // Uses the URL from com.obriBex.sdk.config.SdkConfig, which is a different class from the
        // same-package SdkConfig that supplies TAG.
        String url = com.obriBex.sdk.config.SdkConfig.logUrl;
        RequestParams params = new RequestParams(url);
        params.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // The whole report is sent in one form field named content.
        params.addBodyParameter("content", crashInfo);
        // The post is asynchronous and its callbacks only log, so a failed upload is not retried.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    AppUtils.logDebug(TAG, "上传成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.logDebug(TAG, "sendBaseUrlFailInfo_throwable:===" + ex.toString());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });
    }
}
