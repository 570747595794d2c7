package com.obriBex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obriBex.sdk.example.GameActivity;
import com.obriBex.sdk.util.SharedPrefsUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestSupport {

    @Before
    public void showTheLog() {
        // Prints the SDK log to standard output while these tests run.
        ShadowLog.stream = System.out;
    }

    @Test
    public void initBuildsTheModuleUrlsAndStartsTheLoginScreen() {
        GameActivity game = startGame();
        assertEquals("初始化成功", game.initResult);
        // Every module URL is built from the host the gate returned.
        assertEquals(server.baseUrl() + "/v2/user/guestLogin", com.obriBex.sdk.config.SdkConfig.guestLoginUrl);
        assertEquals(server.baseUrl() + "/v2/payment/createOrder", com.obriBex.sdk.config.SdkConfig.createOrderUrl);
        assertEquals(server.baseUrl() + "/home/forget", com.obriBex.sdk.config.SdkConfig.forgetPwdUrl);
        assertEquals(server.baseUrl(), SharedPrefsUtils.getValue(game, "platformHost", ""));
        assertTrue(server.paths().contains("/gate/android"));
        Intent login = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginSDKActivity.class.getName(), login.getComponent().getClassName());
        // The login screen receives the game's web client id as the extra googleWebId.
        assertEquals(GameActivity.WEB_CLIENT_ID, login.getStringExtra("googleWebId"));
    }

    @Test
    public void aChangedPlatformHostClearsTheSavedPrefsFirst() {
        // Sets up SharedPrefsUtils on the application, so values can be saved before any activity
        // exists.
        SharedPrefsUtils.getInstance(RuntimeEnvironment.getApplication());
        SharedPrefsUtils.putValue(RuntimeEnvironment.getApplication(), "platformHost", "http://old.host");
        SharedPrefsUtils.putValue(RuntimeEnvironment.getApplication(), "loginUid", "42");
        GameActivity game = startGame();
        // The saved login is cleared because the saved host differs from the gate's host.
        assertEquals("", SharedPrefsUtils.getValue(game, "loginUid", ""));
        assertEquals(server.baseUrl(), SharedPrefsUtils.getValue(game, "platformHost", ""));
    }

    @Test
    public void aGateRefusalReportsTheFailure() {
        server.gateCode = 100111;
        assertEquals("初始化失败", startGame().initResult);
    }

    @Test
    public void anUnreachableGateToastsRetriesEveryTwoSecondsThenReportsTheFailure() {
        com.obriBex.sdk.util.SdkConfig.gateUrl = server.baseUrl() + "/no-gate";
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Each attempt shows one toast. Idling 2 s of looper time starts the next attempt, 7
        // attempts in all.
        for (int attempt = 1; attempt <= 7; attempt++) {
            final int toasts = attempt;
            waitFor(() -> ShadowToast.shownToastCount() >= toasts);
            assertEquals(game.getString(R.string.sdk_network_fail), ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // After the last attempt, a single failure log that names the path reaches the server.
        waitFor(() -> server.logs().size() == 1);
        assertEquals(7, server.paths().stream().filter("/no-gate"::equals).count());
        assertTrue(server.logs().get(0).contains("connection failed"));
        assertTrue(server.logs().get(0).contains("/no-gate"));
        // The failure goes only to that log, never to the game's init callback.
        assertNull(game.initResult);
    }
}
