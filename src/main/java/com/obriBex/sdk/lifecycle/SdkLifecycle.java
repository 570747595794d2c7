/*
 * Singleton that passes host activity callbacks on to SdkManager. onInit is the entry point: it
 * stores the app key, initialises and starts SdkManager, fetches the base URL and registers the
 * activity with EventBusHelper, and onDestroy undoes that registration. Each other lifecycle
 * method calls the empty base hook, then the matching SdkManager method. clearWebView is a
 * separate helper for releasing a WebView.
 */
package com.obriBex.sdk.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.obriBex.sdk.f.IndexedStringCallback;
import com.obriBex.sdk.f.StringPairCallback;
import com.obriBex.sdk.config.SdkConfig;
import com.obriBex.sdk.pay.SdkManager;
import com.obriBex.sdk.util.AppUtils;
import com.obriBex.sdk.util.EventBusHelper;

public class SdkLifecycle extends ActivityCallbacks {

    private static SdkLifecycle instance;
    private String tag = com.obriBex.sdk.util.SdkConfig.logTag;

    public static SdkLifecycle getInstance() {
        if (null == instance) {
            instance = new SdkLifecycle();
        }
        return instance;
    }

	public void setDebug(boolean enable) {
        AppUtils.setDebugEnabled(enable);
    }

    @Override
    public void onInit(StringPairCallback callback, Activity activity, String appKey) {
        super.onInit(callback,activity, appKey);
        // Stored in the util SdkConfig, where BindEmailDialog reads it to sign its request.
        com.obriBex.sdk.util.SdkConfig.appKey = appKey;
        SdkManager.getInstance().init(activity);
        // Runs between SdkManager.init and onStart; callback receives the fetch result.
        SdkConfig.fetchBaseUrl(activity,callback);
        SdkManager.getInstance().onStart(activity);
        EventBusHelper.register(activity);
        // Calls this class's own onCreate, which only reaches the empty base hook.
        onCreate(activity);
    }


    @Override
    public void onEvent(Activity activity, String event, String... params) {
        super.onEvent(activity, event, params);
        SdkManager.getInstance().onEvent(activity,event, params);

    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
    }

    @Override
    public void onResume(Activity activity, String channel) {
        super.onResume(activity, channel);
        SdkManager.getInstance().onResume();
    }

    @Override
    public void onPause(Activity activity,String channel) {
        super.onPause(activity, channel);
        SdkManager.getInstance().onPause();
    }

    @Override
    public void onStop(Activity activity,String channel) {
        super.onStop(activity,channel);
        SdkManager.getInstance().onStop();
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        SdkManager.getInstance().onDestroy(activity);
        EventBusHelper.unregister(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, IndexedStringCallback callback) {
        super.onActivityResult(activity, requestCode, resultCode, data,callback);
        AppUtils.logDebug(tag,"onActivityResult");
        SdkManager.getInstance().onActivityResult(activity, requestCode, resultCode, data, callback);
    }

	/**
	 * Clears history and cache, detaches the view from its parent and loads a blank page; a null
	 * view is ignored. The parent is cast to ViewGroup before removeView.
	 */
	public void clearWebView(WebView webView) {

		if (webView != null) {
			webView.clearHistory();
			webView.clearCache(true);
			ViewParent parent = webView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(webView);
			}
			webView.loadUrl("about:blank");
		}
	}
}
