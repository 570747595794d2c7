// Stand-in for the Adjust SDK (attribution service), not the real SDK.
package com.adjust.sdk;

public interface OnDeviceIdsRead {
    void onGoogleAdIdRead(String googleAdId);
}
