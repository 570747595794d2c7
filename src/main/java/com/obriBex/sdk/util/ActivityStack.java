/*
 * Keeps a process-wide stack of activities behind a lazily created singleton. finishAllActivities
 * finishes each live entry and then empties the stack, and exitApp runs that step before ending
 * the process with exit code 0.
 */
package com.obriBex.sdk.util;

import android.app.Activity;

import java.util.Stack;

/**
 * activity堆栈
 */
public class ActivityStack {
    private static ActivityStack instance;
    private Stack<Activity> activityStack = new Stack<>();

    // 提供一个获取实例的共有方法
    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * 退出栈中所有Activity
     */
    public void finishAllActivities() {
        int size = activityStack.size();
        // The loop bound is the size read before the loop starts. Null entries and activities that
        // are already finishing are skipped, so finish is not called twice on the same activity.
        for (int i = 0; i < size; i++) {
            if (null != activityStack.get(i)) {
                Activity activity = activityStack.get(i);
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
        activityStack.clear();
    }

    /**
     * 退出应用
     */
    public void exitApp() {
        try {
            finishAllActivities();
            System.exit(0);
        } catch (Exception e) {

        }
    }
}
