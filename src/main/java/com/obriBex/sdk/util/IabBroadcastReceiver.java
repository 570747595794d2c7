package com.obriBex.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Play Store's "purchases updated" broadcast and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * The Play Store sends this broadcast when purchases change outside the app's own purchase
     * flow.
     */
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface BroadcastListener {
        void onBroadcastReceived();
    }

    private final BroadcastListener mListener;

    public IabBroadcastReceiver(BroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected; the IntentFilter used at registration decides which
        // broadcasts arrive. listener must be non-null.
        mListener.onBroadcastReceived();
    }
}
