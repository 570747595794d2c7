package com.obriBex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.obriBex.sdk.dialog.BindAccountDialog;
import com.obriBex.sdk.dialog.LoadingDialog;
import com.obriBex.sdk.example.GameActivity;
import com.obriBex.sdk.util.JsBridge;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The game page's calls on JsBridge, as the example game adds it to its WebView. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends SdkTestSupport {
    /**
     * org.json reads single-quoted JSON; the level is filled in per call.
     */
    private static final String ROLE = "{'uid':'u1','serverid':'s1','playerid':'p1','level':'%s'}";
    private static final String SHARE = "{'andLink':'%s','dsp':'Come play','uid':'u1','serverid':'s1','playerid':'p1','share_id':'7'}";
    private GameActivity game;
    private JsBridge bridge;

    @Before
    public void startGameAndBridge() {
        game = startGame();
        shadowOf(game).getNextStartedActivity(); // the login screen
        bridge = JsBridge.getInstance(game, game.webView);
    }

    /** Clears the log, runs the call, and gives what Adjust, Firebase and Facebook logged
     * (a Bundle prints its keys in hash order). */
    private static String sent(Runnable call) {
        // Cleared so only this call's lines count; a tag with no lines gives "", so " |  | " means
        // nothing was sent.
        ShadowLog.clear();
        call.run();
        return log("Adjust") + " | " + log("Firebase") + " | " + log("Facebook");
    }

    private static String log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("; "));
    }

    @Test
    public void pageEventsReachAdjustFirebaseAndFacebook() {
        // The Bundle prints in hash order, so adding or renaming a key can change the expected
        // order.
        assertEquals("trackEvent token=ly8jge params={uid=u1, serverid=s1, playerid=p1, level=9} revenue=none orderId=null"
                        + " | logEvent entry Bundle[{uid=u1, level=9, serverid=s1, playerid=p1}] | logEvent new_entry",
                sent(() -> bridge.enterGameSuccess(String.format(ROLE, "9"))));
        assertEquals("trackEvent token=he3hu1 params={uid=u1, serverid=s1, playerid=p1} revenue=none orderId=null"
                        + " | logEvent sign_up Bundle[{uid=u1, serverid=s1, playerid=p1}] | logEvent sign_up",
                sent(() -> bridge.onRegisterSuccess("{'uid':'u1','serverid':'s1','playerid':'p1'}")));
        // Facebook gets nothing for an asset change, hence the empty part after the last bar.
        assertEquals("trackEvent token=hin0o9 params={uid=u1, serverid=s1, playerid=p1, level=3, change_num=-50,"
                        + " action_type=shop} revenue=none orderId=null | logEvent asset_change Bundle[{change_num=-50,"
                        + " uid=u1, level=3, serverid=s1, action_type=shop, playerid=p1}] | ",
                sent(() -> bridge.hwAssetChange("{'uid':'u1','serverid':'s1','playerid':'p1','level':'3',"
                        + "'change_num':'-50','action_type':'shop'}")));
        assertEquals("trackEvent token=wvr69h params={uid=u1, login_type=2} revenue=none orderId=null"
                        + " | logEvent login Bundle[{login_type=2, uid=u1}] | ",
                sent(() -> bridge.hwLoginTrack("{'uid':'u1','type':'2'}")));
    }

    @Test
    public void levelEventsOnlyAtMilestonesAchieveByTypeAndMalformedJsonSendsNothing() {
        // Only levels 4, 8, 12, 16 and 20 send events; level 5 sends none.
        String[][] levels = {{"4", "j777ey"}, {"8", "gxkcul"}, {"12", "76ih5q"}, {"16", "17dxoq"}, {"20", "b6e0qf"}};
        for (String[] level : levels) {
            assertEquals("trackEvent token=" + level[1] + " params={uid=u1, serverid=s1, playerid=p1} revenue=none"
                            + " orderId=null | logEvent level_" + level[0] + " Bundle[{uid=u1, serverid=s1, playerid=p1}]"
                            + " | logEvent level_" + level[0],
                    sent(() -> bridge.onRoleLevelUp(String.format(ROLE, level[0]))));
        }
        assertEquals(" |  | ", sent(() -> bridge.onRoleLevelUp(String.format(ROLE, "5"))));

        // Type 1, 2 and 3 map to sr, mr and lr; type 4 sends nothing.
        String[][] types = {{"1", "7gfu31", "sr"}, {"2", "iuw4qm", "mr"}, {"3", "s6lw70", "lr"}};
        for (String[] type : types) {
            assertEquals("trackEvent token=" + type[1] + " params={uid=u1, serverid=s1, playerid=p1, level=7} revenue=none"
                            + " orderId=null | logEvent achieve_" + type[2]
                            + " Bundle[{uid=u1, level=7, serverid=s1, playerid=p1}] | ",
                    sent(() -> bridge.hwAchieve("{'uid':'u1','serverid':'s1','playerid':'p1','level':'7','type':'"
                            + type[0] + "'}")));
        }
        assertEquals(" |  | ", sent(() -> bridge.hwAchieve(
                "{'uid':'u1','serverid':'s1','playerid':'p1','level':'7','type':'4'}")));

        // Adjust and Firebase get nothing; enterGameSuccess and onRegisterSuccess log their
        // Facebook event before they read the JSON.
        assertEquals(" |  | logEvent new_entry", sent(() -> bridge.enterGameSuccess("not json")));
        assertEquals(" |  | logEvent sign_up", sent(() -> bridge.onRegisterSuccess("{")));
        // A missing field, a JSON array, an empty string and non-JSON each send nothing.
        assertEquals(" |  | ", sent(() -> {
            bridge.onRoleLevelUp("{'uid':'u1'}");
            bridge.hwAssetChange("[]");
            bridge.hwLoginTrack("");
            bridge.hwAchieve("not json");
        }));
    }

    @Test
    public void facebookShareTellsThePageSuccessFailOrCancel() {
        String shareShow = "trackEvent token=p7am7p params={uid=u1, serverid=s1, playerid=p1, share_id=7}"
                + " revenue=none orderId=null";

        // Without a Facebook token the share answers "2" (cancel) and only the share-shown event
        // is sent.
        AccessToken.setCurrentAccessToken(null);
        assertEquals(shareShow, shareAndAnswer(String.format(SHARE, "https://game.example/s"), "2"));
        assertEquals(game.getString(R.string.sdk_share_cancel), ShadowToast.getTextOfLatestToast());

        // With a token a shared link answers "0" and adds a second Adjust event and share_success
        // on Firebase.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-app", "fb-user"));
        assertEquals(shareShow + "; trackEvent token=oaarbx params={uid=u1, serverid=s1, playerid=p1, share_id=7}"
                + " revenue=none orderId=null", shareAndAnswer(String.format(SHARE, "https://game.example/s"), "0"));
        assertEquals(game.getString(R.string.sdk_share_success), ShadowToast.getTextOfLatestToast());
        assertTrue(log("Firebase").contains("logEvent share_success"));

        // An empty link answers "1" even with a token.
        assertEquals(shareShow, shareAndAnswer(String.format(SHARE, ""), "1"));
        assertEquals(game.getString(R.string.sdk_share_fail), ShadowToast.getTextOfLatestToast());
        // Signed out again so later tests do not inherit this token.
        AccessToken.setCurrentAccessToken(null);
    }

    /** Shares, checks the page's hwShareCallBacked answer, and gives what Adjust logged. */
    private String shareAndAnswer(String json, String answer) {
        ShadowLog.clear();
        bridge.facebookShare(json);
        // Runs the posted work so the page callback has been evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hwShareCallBacked(\"" + answer + "\")", shadowOf(game.webView).getLastEvaluatedJavascript());
        return log("Adjust");
    }

    @Test
    public void ratingAndStoreLinksOpenThePlayStoreOrTheUrl() {
        Uri market = Uri.parse("market://details?id=" + game.getPackageName());
        // Rating opens the market URI for this package, pinned to the Play Store app.
        bridge.hwGoToRating("{}");
        Intent rating = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        assertEquals(market, rating.getData());
        assertEquals("com.android.vending", rating.getPackage());

        ShadowLog.clear();
        // Type 0 with an empty url goes to the store page and also logs the rate events.
        bridge.hwStorePRoduct("{'type':'0','url':'','uid':'u1','playerid':'p1','serverid':'s1'}");
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(market, store.getData());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("trackEvent token=8pzw9b params={uid=u1, serverid=s1, playerid=p1} revenue=none orderId=null",
                log("Adjust"));
        assertTrue(log("Firebase").startsWith("logEvent rate_show"));

        // Type 1 opens the url with a plain browsable view intent, with no package or component,
        // so any browser may take it.
        bridge.hwStorePRoduct("{'type':'1','url':'https://shop.example/item?id=3'}");
        Intent link = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://shop.example/item?id=3"), link.getData());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(link.getComponent());
        assertNull(link.getPackage());
    }

    @Test
    public void aRecreatedGameGetsABridgeOnItsOwnPage() {
        GameActivity again = startGame();
        // The bridge from getInstance must answer on the new game's WebView, not the old one.
        JsBridge.getInstance(again, again.webView).facebookShare(String.format(SHARE, "https://game.example/s"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hwShareCallBacked(\"2\")", shadowOf(again.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void aPurchaseRequestMissingAFieldClosesTheLoader() {
        // A request missing fields must dismiss the loader it showed.
        bridge.hwApplePay("{'productId':'gem60'}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playVideoReachesTheGameAndAccountSetShowsTheBindDialog() {
        bridge.hwPlayVideo("{}");
        assertEquals("playVideo", game.lastVideoRequest);

        bridge.hwAccountSetEvent("{}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof BindAccountDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
