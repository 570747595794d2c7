// Stand-in for the Facebook SDK (sharing), not the real SDK.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    /** No link → onError; someone signed in → onSuccess (no post id: no server); else onCancel. */
    public void show(ShareLinkContent content) {
        Log.d("Facebook", "share url=" + content.getContentUrl() + " quote=" + content.getQuote());
        if (content.getContentUrl() == null) {
            callback.onError(new FacebookException("ShareLinkContent has no link"));
        } else if (AccessToken.getCurrentAccessToken() != null) {
            callback.onSuccess(new Sharer.Result(null));
        } else {
            callback.onCancel();
        }
    }
}
