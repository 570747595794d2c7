/*
 * Base for forwarding activity lifecycle, event, result and init calls. Every hook has an empty
 * body, so a subclass overrides only the ones it needs, though the class itself cannot be created
 * directly.
 */
package com.obriBex.sdk.lifecycle;

import android.app.Activity;
import android.content.Intent;

import com.obriBex.sdk.f.IndexedStringCallback;
import com.obriBex.sdk.f.StringPairCallback;

public abstract class ActivityCallbacks {

    public void onCreate(Activity activity) {
    }

    public void onResume(Activity activity, String channel) {
    }

    public void onPause(Activity activity,String channel) {
    }

    public void onStop(Activity activity,String channel) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onEvent(Activity activity, String event, String... params) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, IndexedStringCallback callback) {
    }

    public void onInit(StringPairCallback callback, Activity activity, String appKey) {
    }
}
