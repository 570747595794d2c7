/*
 * Callback separating an ordinary message from an error message, both strings.
 */
package com.obriBex.sdk.f;

public interface StringCallback {
    void onMessage(String msg);

    void onError(String errorMsg);
}
