/*
 * Callback reporting either a success result or a failure reason as text.
 */
package com.obriBex.sdk.f;

public interface StringPairCallback {
    void onSuccess(String result);

    void onFailure(String reason);
}
