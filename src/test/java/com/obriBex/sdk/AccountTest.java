package com.obriBex.sdk;

import static com.obriBex.sdk.LoginTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.obriBex.sdk.dialog.BindAccountDialog;
import com.obriBex.sdk.dialog.BindEmailDialog;
import com.obriBex.sdk.dialog.FacebookBindDialog;
import com.obriBex.sdk.dialog.LoginDialog;
import com.obriBex.sdk.example.GameActivity;
import com.obriBex.sdk.util.JsBridge;
import com.obriBex.sdk.util.SharedPrefsUtils;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The account dialog, switch account, change password, bind email, bind Facebook. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends SdkTestSupport {
    /**
     * Set only by play(), and closeGame destroys it, so every test must call play() first.
     */
    private ActivityController<GameActivity> gameScreen;

    @Before
    public void nobodySignedInToFacebook() {
        // The current Facebook token is static; each test starts signed out so one test's token
        // cannot reach the next.
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void closeGame() {
        // Open dialogs are closed before their activity is destroyed.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        gameScreen.pause().stop().destroy();
    }

    @Test
    public void theAccountDialogShowsTheSessionOfEachLoginMethod() {
        GameActivity game = play();
        guestLogin(started(game));
        Dialog account = openAccount(game);
        // A guest shows the guest label and its stored user name, and binding is still offered.
        assertAccount(account, R.string.sdk_account_guest_text, pref("userName"), true);
        assertEquals("Bind an email to keep your account safe.", text(account, "tv_account_tips"));
        assertEquals("Follow our fan page for news.", text(account, "tv_account_tips2"));
        assertEquals(View.VISIBLE, view(account, "tv_tips").getVisibility());
        assertEquals(View.VISIBLE, view(account, "tv_tips1").getVisibility());
        account.onBackPressed();

        register(changeAccount(game), "lee@example.com", "secret1");
        account = openAccount(game);
        assertAccount(account, R.string.sdk_account_90_text, "lee@example.com", true); // fbBind "0"
        account.onBackPressed();

        facebookLogin(changeAccount(game), "fb-user-1");
        // Empty announcements must clear both tip texts and make the tip views INVISIBLE, not
        // GONE.
        SharedPrefsUtils.putValue(game, "publicFans", ""); // as a login answered without announcements
        SharedPrefsUtils.putValue(game, "publicEmail", "");
        account = openAccount(game);
        assertAccount(account, R.string.sdk_account_FB_text, pref("userName"), true); // no email yet
        assertEquals("", text(account, "tv_account_tips") + text(account, "tv_account_tips2"));
        assertEquals(View.INVISIBLE, view(account, "tv_tips").getVisibility());
        assertEquals(View.INVISIBLE, view(account, "tv_tips1").getVisibility());
    }

    @Test
    public void switchAccountRestartsTheLoginScreenOnConfirmOnly() {
        GameActivity game = play();
        guestLogin(started(game));
        Dialog account = openAccount(game);
        click(account, "tv_switch_account");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.sdk_account_tips2), shadowOf(ask).getTitle().toString());
        // Cancel keeps the account dialog open and starts no activity.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !ask.isShowing());
        assertNull(started(game));
        assertTrue(account.isShowing());

        click(account, "tv_switch_account");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !account.isShowing());
        Intent intent = started(game);
        assertEquals(LoginSDKActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("changeAccount", intent.getStringExtra("type"));
        // Compared with equals, so any extra flag on the intent fails this.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        loginScreen(intent);
        Dialog login = latest();
        assertTrue(login instanceof LoginDialog && login.isShowing());
    }

    @Test
    public void changePasswordAndThePrivacyAndProtocolLinksOpenTheWebPage() {
        GameActivity game = play();
        ActivityController<LoginSDKActivity> screen = loginScreen(started(game));
        Dialog login = latest();
        // The privacy page opens from the first login dialog, the protocol page from the register
        // dialog.
        click(login, "text_xieyi");
        assertPage(started(screen.get()), "/home/englishPrivacy");
        Dialog login2 = open(login, "account_login_text");
        Dialog register = open(login2, "sdk_to_register");
        click(register, "text_xieyi");
        assertPage(started(screen.get()), "/home/englishProtocal");
        click(register, "sdk_register_back");
        click(login2, "sdk_login_back");
        click(login, "sdk_register_login");
        // Only a finished login lets the game open the account dialog.
        loggedIn(screen);
        click(openAccount(game), "tv_change_password");
        assertPage(started(game), "/home/forget");
    }

    @Test
    public void aGuestBindsAnEmailAndMayThenBindFacebook() {
        GameActivity game = play();
        guestLogin(started(game));
        Dialog account = openAccount(game);
        Dialog bind = open(account, "tv_bind_account");
        assertTrue(bind instanceof BindEmailDialog);
        assertEquals(string(R.string.sdk_account_guest_text), text(bind, "tv_bind_account2"));
        fill(bind, "gina@example.com", "secret4", "secret4");
        click(bind, "btn_account_bind");
        // The bind answer arrives asynchronously; waiting on the toast count keeps an older toast
        // from being read.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(string(R.string.user_name_bindSuccess), toast());
        assertEquals("gina@example.com", pref("email"));
        assertEquals("gina@example.com", server.lastParams("/v2/user/bindEmail").get("email"));
        assertFalse(bind.isShowing() || account.isShowing());

        // The checks still read `bind`, which holds only because getInstance hands back the same
        // dialog for this game.
        BindEmailDialog.getInstance(game).show(); // the kept dialog again: the bound email is locked
        assertEquals("gina@example.com", text(bind, "sdk_bind_username"));
        assertFalse(view(bind, "sdk_bind_username").isEnabled());
        assertEquals(string(R.string.sdk_has_bind), text(bind, "btn_account_bind"));
        assertFalse(view(bind, "btn_account_bind").isClickable());
        bind.dismiss();

        account = openAccount(game);
        assertAccount(account, R.string.sdk_account_guest_text, pref("userName"), true); // fbBind still "0"
        // With the email bound and fbBind still "0", the same entry now opens the Facebook bind.
        assertTrue(open(account, "tv_bind_account") instanceof FacebookBindDialog);

        // The dialog reads the stored email each time it is shown, so clearing it unlocks the
        // field.
        SharedPrefsUtils.putValue(game, "email", ""); // another account, with no email: typing works again
        BindEmailDialog.getInstance(game).show();
        assertTrue(view(bind, "sdk_bind_username").onCheckIsTextEditor() && view(bind, "sdk_bind_username").isFocusableInTouchMode());
    }

    @Test
    public void aRecreatedGameGetsItsOwnAccountAndBindDialogs() {
        GameActivity game = play();
        guestLogin(started(game));
        Dialog account = openAccount(game);
        Dialog bind = open(account, "tv_bind_account");
        FacebookBindDialog facebook = FacebookBindDialog.getInstance(game);
        // Every dialog made for the old game must be dropped; the new game may not get any of them
        // back.
        gameScreen.pause().stop().destroy(); // with its dialogs still open
        GameActivity again = play();
        assertNotSame(account, openAccount(again));
        Dialog bindAgain = open(latest(), "tv_bind_account");
        assertTrue(bindAgain instanceof BindEmailDialog && bindAgain != bind);
        assertNotSame(facebook, FacebookBindDialog.getInstance(again));
    }

    @Test
    public void bindEmailRefusesBadInputAndAnEmailOfAnotherAccount() {
        GameActivity game = play();
        register(started(game), "hank@example.com", "secret5");
        facebookLogin(changeAccount(game), "fb-user-5");
        Dialog account = openAccount(game);
        Dialog bind = open(account, "tv_bind_account");
        // All three fields are wrong at first; the checks run email, password, confirm, one toast
        // per click, and each round corrects one field.
        fill(bind, "ivy.example.com", "12", "34");
        String[][] fixes = {{"sdk_bind_username", "hank@example.com"}, {"sdk_bind_pwd", "secret6"},
                {"sdk_bind_confirm_pwd", "secret6"}};
        int[] toasts = {R.string.sdk_text_email_error, R.string.register_user_pwd_error, R.string.text_confirm_password_error};
        for (int i = 0; i < 3; i++) {
            click(bind, "btn_account_bind");
            assertEquals(string(toasts[i]), toast());
            type(bind, fixes[i][0], fixes[i][1]);
        }
        // Nothing goes to the server until all local checks pass.
        assertFalse(server.paths().contains("/v2/user/bindEmail"));
        click(bind, "btn_account_bind");
        // The fourth toast is the server's: an email bound to another account is refused, nothing
        // is stored, and both dialogs stay open.
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertEquals(string(R.string.code100212_user_name_hasbind), toast());
        assertEquals("", pref("email"));
        assertTrue(bind.isShowing() && account.isShowing());

        type(bind, "sdk_bind_username", "ivy@example.com");
        click(bind, "btn_account_bind");
        waitFor(() -> !account.isShowing());
        // With an email and Facebook both bound, binding is no longer offered.
        assertAccount(openAccount(game), R.string.sdk_account_FB_text, pref("userName"), false);
    }

    @Test
    public void anEmailAccountBindsFacebookAndAStaleSessionGetsTheAlreadyBoundAlert() {
        GameActivity game = play();
        register(started(game), "jack@example.com", "secret7");
        Dialog account = openAccount(game);
        Dialog bind = open(account, "tv_bind_account");
        assertTrue(bind instanceof FacebookBindDialog);
        assertEquals("jack@example.com", text(bind, "tv_platform_account"));
        assertEquals(string(R.string.sdk_no_bind), text(bind, "tv_fb_state"));
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-6", "fb-app", "fb-user-6"));
        click(bind, "fb_bind_confirm");
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(string(R.string.sdk_FBBindSuccess), toast());
        assertEquals("fb-user-6", server.lastParams("/v2/user/facebookBind").get("fbId"));
        assertEquals("1", pref("fbBind"));
        assertFalse(bind.isShowing() || account.isShowing());
        account = openAccount(game);
        assertAccount(account, R.string.sdk_account_90_text, "jack@example.com", false);
        account.onBackPressed();

        // A stale local fbBind offers the bind again; the server's already-bound answer comes as
        // an alert, not a toast.
        SharedPrefsUtils.putValue(game, "fbBind", "0"); // a session saved before the bind, as on another device
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-6b", "fb-app", "fb-user-6b"));
        click(open(openAccount(game), "tv_bind_account"), "fb_bind_confirm");
        waitFor(() -> alert() != null);
        assertEquals(string(R.string.code100104_sdk_user_isBindFB), alert());
    }

    @Test
    public void bindFacebookSendsNothingWithNobodySignedInAndRefusesAFacebookIdOfAnotherUser() {
        GameActivity game = play();
        facebookLogin(started(game), "fb-user-7"); // then logged out of Facebook
        register(changeAccount(game), "kim@example.com", "secret8");
        Dialog bind = open(openAccount(game), "tv_bind_account");
        // With no Facebook token the click sends nothing and the dialog stays open.
        click(bind, "fb_bind_confirm");
        assertTrue(bind.isShowing());
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-7", "fb-app", "fb-user-7"));
        click(bind, "fb_bind_confirm");
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(string(R.string.code100107_sdk_user_FBIDHasBind), toast());
        // Exactly one request, from the second click only.
        assertEquals(1, server.paths().stream().filter("/v2/user/facebookBind"::equals).count());
        // A refused bind leaves fbBind at "0".
        assertEquals("0", pref("fbBind"));
    }

    private GameActivity play() {
        gameScreen = Robolectric.buildActivity(GameActivity.class).setup();
        // initResult is set later by the game's init; tests start only after it is there.
        waitFor(() -> gameScreen.get().initResult != null);
        return gameScreen.get();
    }

    /** The page's hwAccountSetEvent. */
    private static Dialog openAccount(GameActivity game) {
        JsBridge.getInstance(game, game.webView).hwAccountSetEvent("{}");
        // Gives the bridge call one pass through waitFor before the latest dialog is read.
        waitFor(() -> true);
        Dialog account = latest();
        assertTrue(account instanceof BindAccountDialog && account.isShowing());
        return account;
    }

    private static void assertAccount(Dialog account, int method, String name, boolean bindable) {
        assertEquals(string(method), text(account, "tv_account2"));
        assertEquals(name, text(account, "tv_account3"));
        assertEquals(string(bindable ? R.string.sdk_account_bind : R.string.sdk_has_bind), text(account, "tv_bind_account"));
        // The "has bind" label must not be clickable, and the bind label must be.
        assertEquals(bindable, view(account, "tv_bind_account").isClickable());
    }

    private void assertPage(Intent intent, String path) {
        assertEquals(ChangePwdActivity.class.getName(), intent.getComponent().getClassName());
        // The extra is the server base URL plus the path, and the page must load exactly that URL.
        assertEquals(server.baseUrl() + path, intent.getStringExtra("mHomeUrl"));
        ChangePwdActivity page = Robolectric.buildActivity(ChangePwdActivity.class, intent).setup().get();
        // The WebView is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.baseUrl() + path, shadowOf(web).getLastLoadedUrl());
    }

    private static void fill(Dialog bind, String email, String pwd, String confirm) {
        type(bind, "sdk_bind_username", email);
        type(bind, "sdk_bind_pwd", pwd);
        type(bind, "sdk_bind_confirm_pwd", confirm);
    }
}
