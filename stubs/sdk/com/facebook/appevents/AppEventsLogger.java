// Stand-in for the Facebook SDK (app events), not the real SDK.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        // This only logs; nothing is sent.
        Log.d("Facebook", "logEvent " + eventName);
    }
}
