// Stand-in for the Facebook SDK (sign-in service), not the real SDK.
package com.facebook;

import android.util.Log;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    /** Null until a test's own call sets a token: nobody is signed in. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        Log.d("Facebook", "setCurrentAccessToken " + (accessToken == null ? "null" : "user " + accessToken.userId));
        // The token is held only in this static field; the real SDK also persists it.
        current = accessToken;
    }
}
