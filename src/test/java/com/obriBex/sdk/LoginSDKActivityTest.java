package com.obriBex.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.obriBex.sdk.dialog.LoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginSDKActivityTest {

    @Test
    public void withNothingSavedTheLoginDialogShowsItsFourTaggedViews() {
        // Built with no session saved, so the screen cannot log in by itself and shows the dialog.
        Robolectric.buildActivity(LoginSDKActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoginDialog);
        assertTrue(dialog.isShowing());
        for (String tag : new String[]{"text_xieyi", "sdk_register_login", "account_login_text", "sdk_facebook_login"}) {
            assertNotNull(tag, dialog.getWindow().getDecorView().findViewWithTag(tag));
        }
    }
}
