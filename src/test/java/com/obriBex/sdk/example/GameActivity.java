package com.obriBex.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.obriBex.sdk.f.IndexedStringCallback;
import com.obriBex.sdk.f.StringPairCallback;
import com.obriBex.sdk.floatview.FloatView;
import com.obriBex.sdk.lifecycle.SdkLifecycle;
import com.obriBex.sdk.model.ValueHolder;
import com.obriBex.sdk.pay.SdkManager;
import com.obriBex.sdk.util.JsBridge;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The example: a game's own Activity doing its part of the SDK's start and no more.
 */
public class GameActivity extends Activity {
    public static final String TAG = "GameActivity";
    public static final String APP_KEY = "example-app-key";
    public static final String WEB_CLIENT_ID = "example-web-client-id";

    public WebView webView;
    public String initResult;
    public String lastVideoRequest;
    /**
     * -1 means no result yet; tests reset it and then wait for it to change.
     */
    public int payCode = -1;
    public String payMessage;

    /**
     * onResult and onStatus write the same fields, so a test cannot tell which one fired.
     */
    final IndexedStringCallback payCallback = new IndexedStringCallback() {
        @Override
        public void onResult(int result, String msg) {
            Log.i(TAG, "onResult " + result + " " + msg);
            payCode = result;
            payMessage = msg;
        }

        @Override
        public void onStatus(int status, String msg) {
            Log.i(TAG, "onStatus " + status + " " + msg);
            payCode = status;
            payMessage = msg;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        SdkLifecycle.getInstance().onInit(new StringPairCallback() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "init: " + result);
                initResult = result;
                // The login screen starts only after init succeeds; on failure nothing is started.
                SdkManager.getInstance().startLoginActivity(GameActivity.this, WEB_CLIENT_ID);
            }

            @Override
            public void onFailure(String reason) {
                Log.i(TAG, "init failed: " + reason);
                initResult = reason;
            }
        }, this, APP_KEY);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onValue(ValueHolder holder) {
        if ("playVideo".equals(holder.getValue())) {
            Log.i(TAG, "the page asks for a video");
            lastVideoRequest = holder.getValue();
            return;
        }
        Log.i(TAG, "game url: " + holder.getValue());
        // JavaScript and the interface must be set before loadUrl, because an added interface
        // takes effect on the next page load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(JsBridge.getInstance(this, webView), "JsBridge");
        webView.loadUrl(holder.getValue());
        FloatView.getInstance(this).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the SDK, including request 10001 from the Play purchase screen.
        SdkLifecycle.getInstance().onActivityResult(this, requestCode, resultCode, data, payCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkLifecycle.getInstance().onResume(this, "GP");
    }

    @Override
    protected void onPause() {
        // The SDK is called before super here, in onStop and in onDestroy, but after super in
        // onResume.
        SdkLifecycle.getInstance().onPause(this, "GP");
        super.onPause();
    }

    @Override
    protected void onStop() {
        SdkLifecycle.getInstance().onStop(this, "GP");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        SdkLifecycle.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
