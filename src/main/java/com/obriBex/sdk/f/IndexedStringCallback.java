/*
 * Callback with two hooks, each pairing an integer code with a message.
 */
package com.obriBex.sdk.f;

public interface IndexedStringCallback {
    void onResult(int result, String msg);

    void onStatus(int status, String msg);
}
