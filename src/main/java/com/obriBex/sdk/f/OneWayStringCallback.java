/*
 * Callback with one method that receives a single message string.
 */
package com.obriBex.sdk.f;

public interface OneWayStringCallback {
    void onMessage(String msg);
}
