// Stand-in for the OneSignal SDK (push service), not the real SDK.
package com.onesignal;

import android.util.Log;

public class OneSignal {
    /** Kept, never called: no push server answers. */
    static IdsAvailableHandler idsAvailableHandler;

    public static void idsAvailable(IdsAvailableHandler handler) {
        Log.d("OneSignal", "idsAvailable handler kept");
        idsAvailableHandler = handler;
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }
}
