package com.obriBex.sdk.config;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obriBex.sdk.util.AppUtils;

import java.util.Arrays;

import static com.obriBex.sdk.util.SdkConfig.logTag;

/**
 * Facebook glue: login, share, token check and logout.
 */
public class ConfigManager {
    private static ConfigManager instance;
    /** Facebook CallbackManager; SdkManager hands it every activity result. */
    public CallbackManager helper;

    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Each call replaces helper with a new CallbackManager, so callbacks registered on the old one
     * stop receiving results.
     */
    public void init(Activity activity) {
        helper = CallbackManager.Factory.create();
    }

    /** Nothing here starts request 997; the result is only logged. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logDebug(logTag, "handleActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
    }

    @SuppressWarnings("unchecked")
    public void login(View view, Activity activity, FacebookCallback callback) {
        // Lets login run even when init was never called.
        if (helper == null) {
            helper = CallbackManager.Factory.create();
        }
        // The login result reaches callback only after the host passes its onActivityResult into
        // helper.
        LoginManager.getInstance().registerCallback(helper, callback);
        // Only public_profile is requested; any other permission must be added to this list.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public void share(Activity activity, String url, String text, final ShareCallback callback) {
        // The quote is always set; a link is added only when url is non-empty.
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setQuote(text);
        if (!TextUtils.isEmpty(url)) {
            builder.setContentUrl(Uri.parse(url));
        }
        ShareDialog shareDialog = new ShareDialog(activity);
        // Registered on helper, so the share outcome also depends on activity results being
        // forwarded to it.
        shareDialog.registerCallback(helper, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                AppUtils.logDebug(logTag, "share success");
                // A null post id is passed on as "", so callers never receive null.
                callback.onSuccess(result.getPostId() == null ? "" : result.getPostId());
            }

            @Override
            public void onCancel() {
                AppUtils.logDebug(logTag, "share cancel");
                callback.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                AppUtils.logDebug(logTag, "share error " + error);
                callback.onFail(error.getMessage());
            }
        });
        shareDialog.show(builder.build());
    }

    /** The signed-in session's Facebook token, else onError. */
    public void fetchToken(TokenCallback callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            callback.onError("no Facebook session");
            return;
        }
        TokenResult result = new TokenResult();
        result.token = accessToken.getToken();
        callback.onSuccess(result);
    }

    /** onMessage when the token is the signed-in session's token, else onError. */
    public void submitToken(String token, MessageCallback callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Compares the whole token string; a null token argument fails the check and goes to
        // onError.
        if (accessToken != null && accessToken.getToken().equals(token)) {
            callback.onMessage("token valid for user " + accessToken.getUserId());
        } else {
            callback.onError("token is not the signed-in session's token");
        }
    }

    /**
     * Only the Facebook session is cleared here.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public interface ShareCallback {
        void onSuccess(String message);

        void onCancel();

        void onFail(String message);
    }

    public interface TokenCallback {
        void onSuccess(TokenResult result);

        void onError(String message);
    }

    public static class TokenResult {
        public String token;
    }

    public interface MessageCallback {
        void onMessage(String message);

        void onError(String message);
    }
}
