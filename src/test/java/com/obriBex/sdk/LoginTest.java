package com.obriBex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.facebook.AccessToken;
import com.obriBex.sdk.dialog.*;
import com.obriBex.sdk.example.GameActivity;
import com.obriBex.sdk.pay.SdkManager;
import com.obriBex.sdk.util.SharedPrefsUtils;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** The login screen and auto login, guest, Facebook and email login, registration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the screenshot is drawn and decoded again by MediaStore
public class LoginTest extends SdkTestSupport {

    /** The dialogs are singletons that dismiss clears: close what a test leaves open. */
    @After
    public void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
    }

    @Test
    public void guestLoginSavesTheSessionAndTheDeviceKeepsItsUid() {
        GameActivity game = startGame();
        ActivityController<LoginSDKActivity> screen = loginScreen(started(game));
        // The web client id from the intent is saved as googleWebId.
        assertEquals(GameActivity.WEB_CLIENT_ID, pref("googleWebId"));
        Dialog dialog = latest();
        assertTrue(dialog instanceof LoginDialog && dialog.isShowing());
        click(dialog, "sdk_register_login");
        loggedIn(screen);
        assertSession(game, "guest");
        String uid = pref("loginUid"), token = pref("loginToken");

        // type=changeAccount shows the dialog although a session is saved
        screen = loginScreen(changeAccount(game));
        click(latest(), "sdk_register_login");
        loggedIn(screen);
        // A second guest login on the same device keeps the uid but gets a new token.
        assertEquals(uid, pref("loginUid"));
        assertNotEquals(token, pref("loginToken"));
    }

    @Test
    public void aSavedSessionLogsInWithoutADialogUntilTheServerForgetsItOrCannotBeReached() {
        GameActivity game = startGame();
        guestLogin(started(game));
        String uid = pref("loginUid"), token = pref("loginToken");
        ActivityController<LoginSDKActivity> screen = relaunch(game);
        // With a saved session the screen finishes by itself and no dialog stays open.
        waitFor(() -> screen.get().isFinishing());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // the finished screen's login dialog is gone: the next one is the caller's
        assertSame(game, ((ContextWrapper) LoginDialog.getInstance(game).getContext()).getBaseContext());
        // Auto login sends the saved token, and the server replaces it.
        assertEquals(token, server.lastParams("/v2/user/autoLogin").get("token"));
        assertEquals(uid, pref("loginUid"));
        assertNotEquals(token, pref("loginToken"));
        assertSession(game, "guest");
        screen.pause().stop().destroy();

        server.expireSessions(); // 100101
        ActivityController<LoginSDKActivity> again = relaunch(game);
        waitFor(() -> alert() != null);
        // An expired session shows the invalid-token alert and falls back to the login dialog; the
        // screen stays open.
        assertEquals(string(R.string.sdk_login_token_invalid), alert());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoginDialog && d.isShowing()));
        assertFalse(again.get().isFinishing());
        again.pause().stop().destroy();

        com.obriBex.sdk.config.SdkConfig.autoLoginUrl = "http://127.0.0.1:1/v2/user/autoLogin"; // no network
        ActivityController<LoginSDKActivity> offline = relaunch(game);
        // Without a connection the login-fail alert shows, and the login dialog and the screen
        // stay.
        waitFor(() -> string(R.string.sdk_login_fail).equals(alert()));
        assertTrue(latest() instanceof LoginDialog && latest().isShowing());
        assertFalse(offline.get().isFinishing());
    }

    @Test
    public void facebookLoginIsCancelledWithNobodySignedInAndSignsInTheSignedInAccount() {
        GameActivity game = startGame();
        ActivityController<LoginSDKActivity> screen = loginScreen(started(game));
        Dialog dialog = latest();
        click(dialog, "sdk_facebook_login");
        assertTrue(dialog.isShowing());
        // With no Facebook account signed in, the click does nothing: the dialog stays and nothing
        // is saved.
        assertEquals("", pref("facebookToken") + pref("loginUid"));

        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", "fb-app", "fb-user-1"));
        click(dialog, "sdk_facebook_login");
        // ConfigManager.fetchToken/submitToken found the token valid and logged Facebook out
        assertNull(AccessToken.getCurrentAccessToken());
        loggedIn(screen);
        // The Facebook user id and access token are sent in exactly one request.
        assertEquals("fb-user-1", server.lastParams("/v2/user/facebookLogin").get("fbId"));
        assertEquals("fb-token-1", server.lastParams("/v2/user/facebookLogin").get("fbAccessToken"));
        assertEquals(1, count("/v2/user/facebookLogin"));
        assertSession(game, "facebookLogin");
        assertEquals(string(R.string.sdk_login_success), alert());
    }

    @Test
    public void emailLoginRefusesAMalformedEmailAndAWrongPasswordThenLogsIn() {
        GameActivity game = startGame();
        register(started(game), "ann@example.com", "secret1");
        String uid = pref("loginUid");
        ActivityController<LoginSDKActivity> screen = loginScreen(changeAccount(game));
        Dialog login2 = open(latest(), "account_login_text");
        type(login2, "sdk_login_email", "ann.example.com");
        type(login2, "sdk_login_pwd", "secret1");
        click(login2, "sdk_login_btn");
        // A malformed email is refused before any request is sent.
        assertEquals(string(R.string.sdk_text_email_error), toast());
        type(login2, "sdk_login_email", "ann@example.com");
        type(login2, "sdk_login_pwd", "secret9");
        click(login2, "sdk_login_btn");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(string(R.string.code100111_account_error), toast());
        // Only the wrong password reached the server; the malformed email never did.
        assertEquals(1, count("/v2/user/platformLogin"));

        type(login2, "sdk_login_pwd", "secret1");
        click(login2, "sdk_login_btn");
        waitFor(() -> screen.get().isFinishing());
        assertEquals(uid, pref("loginUid"));
        assertEquals("ann@example.com", pref("email"));
        assertSession(game, "emailMethod");
    }

    @Test
    public void registrationLogsInANewEmailAndRefusesBadInputATakenEmailAndNoNetwork() {
        GameActivity game = startGame();
        ActivityController<LoginSDKActivity> screen = loginScreen(started(game));
        Dialog login = latest();
        Dialog login2 = open(login, "account_login_text");
        Dialog register = open(login2, "sdk_to_register");
        fill(register, "bob@example.com", "secret2", "secret2");
        click(register, "sdk_user_register");
        waitFor(() -> screen.get().isFinishing());
        assertFalse(register.isShowing() || login2.isShowing() || login.isShowing());
        assertEquals("bob@example.com", pref("email"));
        assertSession(game, "emailMethod");

        loginScreen(changeAccount(game));
        login2 = open(latest(), "account_login_text");
        register = open(login2, "sdk_to_register");
        ((CheckBox) view(register, "checkbox_xieyi")).setChecked(false);
        // Every field is wrong and the agreement is unchecked. Each click toasts the first
        // remaining error, in the order password, confirm, email, agreement, and the loop then
        // corrects that field.
        fill(register, "carl.example.com", "12", "34");
        // The email is corrected to a free address first, then to bob's, which the first part of
        // the test registered.
        String[][] fixes = {{"sdk_register_pwd", "secret3"}, {"register_confirm_pwd", "secret3"},
                {"sdk_register_name", "carl@example.com"}, {"sdk_register_name", "bob@example.com"}};
        int[] toasts = {R.string.register_user_pwd_error, R.string.text_confirm_password_error,
                R.string.sdk_text_email_error, R.string.text_user_agreement1_error};
        for (int i = 0; i < 4; i++) {
            click(register, "sdk_user_register");
            assertEquals(string(toasts[i]), toast());
            type(register, fixes[i][0], fixes[i][1]);
        }
        // None of the refused inputs reached the server; the one request is bob's registration.
        assertEquals(1, count("/v2/user/createPlatformAccount"));
        ((CheckBox) view(register, "checkbox_xieyi")).setChecked(true);
        click(register, "sdk_user_register");
        // Four local toasts, then the server's answer for the taken email.
        waitFor(() -> ShadowToast.shownToastCount() == 5);
        assertEquals(string(R.string.code100212_user_name_hasbind), toast());
        // The register dialog stays open after a refusal.
        assertTrue(register.isShowing());

        click(register, "sdk_register_back");
        // Port 1 on localhost refuses the connection.
        com.obriBex.sdk.config.SdkConfig.createPlatformAccountUrl = "http://127.0.0.1:1/v2/user/createPlatformAccount";
        register = open(login2, "sdk_to_register");
        fill(register, "dan@example.com", "secret3", "secret3");
        click(register, "sdk_user_register");
        waitFor(() -> ShadowToast.shownToastCount() == 6);
        assertEquals(string(R.string.sdk_network_fail), toast());
    }

    @Test
    public void aRecreatedLoginScreenGetsItsOwnAccountLoginAndRegisterDialogs() {
        GameActivity game = startGame();
        ActivityController<LoginSDKActivity> screen = loginScreen(started(game));
        Dialog login2 = open(latest(), "account_login_text");
        Dialog register = open(login2, "sdk_to_register");
        screen.pause().stop().destroy(); // with the dialogs still open
        loginScreen(changeAccount(game));
        Dialog login2Again = open(latest(), "account_login_text");
        // Each screen creates its own dialogs instead of reusing those of the destroyed screen.
        assertTrue(login2Again instanceof LoginDialog2 && login2Again != login2);
        Dialog registerAgain = open(login2Again, "sdk_to_register");
        assertTrue(registerAgain instanceof RegisterDialog && registerAgain != register);
    }

    @Test
    public void theConfirmButtonAsksThenSavesTheScreenshot() {
        GameActivity game = startGame();
        loginScreen(started(game));
        Dialog login = latest();
        Dialog login2 = open(login, "account_login_text");
        Dialog register = open(login2, "sdk_to_register");
        Dialog confirm = open(register, "sdk_register_confirm_btn");
        assertTrue(confirm.isShowing());
        // The confirm dialog hides the whole chain of dialogs behind it.
        assertFalse(register.isShowing() || login2.isShowing() || login.isShowing());
        assertEquals(string(R.string.register_jietuMsg), ((TextView) confirm.findViewById(R.id.content)).getText().toString());
        confirm.findViewById(R.id.submit).performClick();
        assertFalse(confirm.isShowing());
        waitFor(() -> ShadowToast.shownToastCount() == 1); // posted from the saving thread when done
        assertEquals(string(R.string.register_jietuSeccess), toast());
        File shot = new File(RegisterDialog.screenshotDir, "screenshot.png");
        // The screenshot is written to screenshotDir and added to MediaStore, and a media-scan
        // broadcast names the file.
        assertTrue(shot.length() > 0);
        ContentValues gallery = shadowOf(game.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("screenshot.png", gallery.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(shot.getAbsolutePath(), scan.getData().getPath());
    }

    private void assertSession(GameActivity game, String loginMethod) {
        assertFalse(pref("loginToken").isEmpty() || pref("userName").isEmpty());
        assertEquals(loginMethod, pref("loginMethod"));
        assertEquals("Follow our fan page for news.", pref("publicFans"));
        assertEquals("Bind an email to keep your account safe.", pref("publicEmail"));
        // The game's web view loads the game page for the logged-in uid.
        assertEquals(server.baseUrl() + "/game?uid=" + pref("loginUid"), shadowOf(game.webView).getLastLoadedUrl());
    }

    /**
     * Asks the game side to start the login screen, then builds that screen from the intent it
     * started.
     */
    private static ActivityController<LoginSDKActivity> relaunch(GameActivity game) {
        SdkManager.getInstance().startLoginActivity(game, GameActivity.WEB_CLIENT_ID);
        return loginScreen(started(game));
    }

    /**
     * Number of requests the test server received for the path.
     */
    private long count(String path) { return server.paths().stream().filter(path::equals).count(); }

    // --- helpers, shared with AccountTest ---

    static ActivityController<LoginSDKActivity> loginScreen(Intent intent) {
        return Robolectric.buildActivity(LoginSDKActivity.class, intent).setup();
    }

    static Intent changeAccount(Context game) {
        return new Intent(game, LoginSDKActivity.class).putExtra("type", "changeAccount");
    }

    /** Waits until the login finishes the screen, then ends it as the system would. */
    static void loggedIn(ActivityController<LoginSDKActivity> screen) {
        waitFor(() -> screen.get().isFinishing());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoginDialog && d.isShowing()));
        screen.pause().stop().destroy();
    }

    static void guestLogin(Intent intent) {
        ActivityController<LoginSDKActivity> screen = loginScreen(intent);
        click(latest(), "sdk_register_login");
        loggedIn(screen);
    }

    static void facebookLogin(Intent intent, String fbUser) {
        ActivityController<LoginSDKActivity> screen = loginScreen(intent);
        // The token stands for fbUser, so the Facebook login click signs in that user.
        AccessToken.setCurrentAccessToken(new AccessToken("token-of-" + fbUser, "fb-app", fbUser));
        click(latest(), "sdk_facebook_login");
        loggedIn(screen);
    }

    static void register(Intent intent, String email, String pwd) {
        ActivityController<LoginSDKActivity> screen = loginScreen(intent);
        Dialog register = open(open(latest(), "account_login_text"), "sdk_to_register");
        fill(register, email, pwd, pwd);
        click(register, "sdk_user_register");
        loggedIn(screen);
    }

    private static void fill(Dialog register, String email, String pwd, String confirm) {
        type(register, "sdk_register_name", email);
        type(register, "sdk_register_pwd", pwd);
        type(register, "register_confirm_pwd", confirm);
    }

    static View view(Dialog dialog, String tag) { return dialog.getWindow().getDecorView().findViewWithTag(tag); }

    static String text(Dialog dialog, String tag) { return ((TextView) view(dialog, tag)).getText().toString(); }

    static void click(Dialog dialog, String tag) {
        view(dialog, tag).performClick();
        // Lets the work the click posted run before the next step.
        waitFor(() -> true);
    }

    static Dialog open(Dialog dialog, String tag) {
        click(dialog, tag);
        // The dialog the click showed is the latest one.
        return latest();
    }

    static void type(Dialog dialog, String tag, String text) { ((EditText) view(dialog, tag)).setText(text); }

    static String pref(String key) {
        // An empty string when the key is missing.
        return (String) SharedPrefsUtils.getValue(RuntimeEnvironment.getApplication(), key, "");
    }

    static Dialog latest() { return ShadowDialog.getLatestDialog(); }

    static String alert() {
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Takes the next started intent off the activity's queue, so each call returns a different
     * one.
     */
    static Intent started(android.app.Activity activity) { return shadowOf(activity).getNextStartedActivity(); }

    static String string(int id) { return RuntimeEnvironment.getApplication().getString(id); }
}
