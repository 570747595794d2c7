package com.obriBex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.obriBex.sdk.config.UpdateManager;
import com.obriBex.sdk.example.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest extends SdkTestSupport {

    @Test
    public void aForcedUpdateShowsTheUpdateDialogInsteadOfSuccess() {
        // The test server reports a forced update to version 2.
        server.forceUpdateVersion = "2";
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(game).getNextStartedActivity();
        assertEquals("market://details?id=com.obriBex.sdk", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
        // While the update is forced, init reports neither success nor failure.
        assertNull(game.initResult);
        assertTrue(dialog.isShowing()); // back from the market, the user can still only update or leave

        new UpdateManager(game, "2", "1", true).installApk(); // no apk downloaded: nothing to install
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
