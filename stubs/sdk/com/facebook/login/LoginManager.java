// Stand-in for the Facebook SDK (sign-in service), not the real SDK.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.LinkedHashSet;

public class LoginManager {
    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        Log.d("Facebook", "registerCallback");
        this.callback = callback;
    }

    /** Signed in (a token set by the test) → onSuccess with that token; else onCancel. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.d("Facebook", "logInWithReadPermissions " + permissions);
        AccessToken token = AccessToken.getCurrentAccessToken();
        // It answers at once with no screen; the real SDK answers after its login activity
        // returns.
        if (token != null) {
            callback.onSuccess(new LoginResult(token, new LinkedHashSet<String>(permissions)));
        } else {
            callback.onCancel();
        }
    }

    public void logOut() {
        Log.d("Facebook", "logOut");
        AccessToken.setCurrentAccessToken(null);
    }
}
