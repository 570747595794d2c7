/*
 * Hides the soft keyboard when a touch starts outside the focused text field, as a base for
 * dialogs with input fields. dispatchTouchEvent checks each ACTION_DOWN with isTouchOutside and
 * passes every event on to the superclass, so taps still reach their views.
 */
package com.obriBex.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardDismissDialog extends Dialog {

    public KeyboardDismissDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View focusView = getCurrentFocus();
            if (isTouchOutside(focusView, ev)) {
                IBinder token = focusView.getWindowToken();
                hideKeyboard(token);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean isTouchOutside(View view, MotionEvent event) {
        // Only a focused EditText counts; null or any other view returns false, and the keyboard
        // stays. Bounds are exclusive: with left 100 and width 200, an x of 100 or 300 counts as
        // outside and 150 as inside.
        if (view != null && view instanceof EditText) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0],
                    top = location[1],
                    bottom = top + view.getHeight(),
                    right = left + view.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }

        return false;
    }

    private void hideKeyboard(IBinder token) {
        // A view not attached to a window has no token, and then nothing is hidden.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
