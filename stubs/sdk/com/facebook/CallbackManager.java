// Stand-in for the Facebook SDK (sign-in service), not the real SDK.
package com.facebook;

import android.content.Intent;
import android.util.Log;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The stand-in starts no Facebook activity, so no result is ever its own.
                    Log.d("Facebook", "onActivityResult request=" + requestCode + " result=" + resultCode);
                    return false;
                }
            };
        }
    }
}
