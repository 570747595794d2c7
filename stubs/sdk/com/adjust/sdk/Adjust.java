// Stand-in for the Adjust SDK (attribution service), not the real SDK.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        // This only logs; the real SDK sends the event.
        Log.d("Adjust", "trackEvent " + event);
    }

    /** No Adjust server hands out an adid. */
    public static String getAdid() {
        Log.d("Adjust", "getAdid -> null");
        return null;
    }

    /** No Play services to read the advertising id from. */
    public static void getGoogleAdId(Context context, OnDeviceIdsRead onDeviceIdsRead) {
        Log.d("Adjust", "getGoogleAdId -> null");
        onDeviceIdsRead.onGoogleAdIdRead(null);
    }
}
