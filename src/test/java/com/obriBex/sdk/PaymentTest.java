package com.obriBex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreService;
import com.obriBex.sdk.Javabean.UserInfo;
import com.obriBex.sdk.config.IabPayManager;
import com.obriBex.sdk.dialog.LoadingDialog;
import com.obriBex.sdk.example.GameActivity;
import com.obriBex.sdk.pay.SdkManager;
import com.obriBex.sdk.util.IabBroadcastReceiver;
import com.obriBex.sdk.util.JsBridge;
import com.obriBex.sdk.util.SdkConfig;
import com.obriBex.sdk.util.SharedPrefsUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends SdkTestSupport {
    /**
     * PRICE_QUERY spells out "gem60" itself, so it must change together with SKU.
     */
    static final String SKU = "gem60", PRICE_QUERY = "{\"productId\":\"gem60\"}";
    Application app;
    PlayStoreService store;
    ActivityController<GameActivity> controller;
    GameActivity game;
    String uid;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        // Singletons of the SDK outlive a test in this JVM: start each test as a fresh process would.
        clearSingletons(UserInfo.class);
        SdkConfig.orderInProgress = false; // its pending 3 s reset went with the last test's looper
        app = RuntimeEnvironment.getApplication();
        // A new store per test restarts its numbering, which is why orders read "GPA.1" and tokens
        // "standin-token-1".
        store = new PlayStoreService(app);
        store.addProduct(SKU, "$0.99");
    }

    @After
    public void closeGame() {
        // controller stays null in a test that never called start(); destroy() also runs the SDK's
        // onDestroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Binds the Play billing stand-in (or not), starts the game and waits for the billing setup. */
    void start(boolean billing) {
        if (billing) {
            // Without this binding, bindService finds no Play service, which is the case that
            // withoutBillingTheLocalPriceIsUsdAndThePageGetsNothing tests.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "PlayStore"), store);
        }
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        waitFor(() -> game.initResult != null);
        // Billing setup ends with one inventory query, so getPurchases counts in the tests start
        // at 1.
        if (billing) waitFor(() -> count("PlayStore", "getPurchases") == 1);
    }

    /** Guest login through the login screen the game started. */
    void login() {
        // getNextStartedActivity takes the login screen that init's callback started, so this
        // works once per game start.
        ActivityController<LoginSDKActivity> login = Robolectric.buildActivity(LoginSDKActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("sdk_register_login").performClick();
        waitFor(() -> login.get().isFinishing());
        login.pause().stop().destroy();
        // This is the uid the SDK saved at login, or "" if none was saved.
        uid = (String) SharedPrefsUtils.getValue(game, "loginUid", "");
    }

    JsBridge page() {
        // The interface is added in GameActivity.onValue once the gate gives a game URL; before
        // that this is null.
        return (JsBridge) shadowOf(game.webView).getJavascriptInterface("JsBridge");
    }

    /** The page's purchase request for SKU, in the name of pageUid. */
    static String order(String pageUid) throws Exception {
        return new JSONObject().put("productId", SKU).put("serverid", "s1").put("uid", pageUid).put("shopid", "shop60")
                .put("roleid", "r7").put("level", "12").put("amount", "0.99").put("optorid", 3).put("gameId", 1025)
                .put("extra", "x1").toString();
    }

    /** The page buys SKU; waits until the Play purchase screen is launched. */
    void buy(String pageUid) throws Exception {
        // The check compares references, so a second buy in one test waits for a new request, not
        // the first one.
        ShadowActivity.IntentSenderRequest before = shadowOf(game).getLastIntentSenderRequest();
        page().hwApplePay(order(pageUid));
        waitFor(() -> shadowOf(game).getLastIntentSenderRequest() != before);
    }

    /** Hands the Play screen's result for request 10001 back to the game, as the framework does. */
    void playResult(int resultCode, Intent data) {
        // 10001 is the request code the SDK launches the Play screen with, as checked in the first
        // test.
        shadowOf(game).internalCallDispatchActivityResult(null, 10001, resultCode, data);
    }

    /** Lets the in-progress flag expire, as for the next tap on the page 3 s later. */
    static void later() {
        // idle() alone never advances the clock, so the SDK's delayed 3 s reset of orderInProgress
        // runs only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static long count(String tag, String text) {
        // Logs add up over the whole test, so a count includes every earlier step.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void thePageStartsAPurchaseWithASignedOrderAndTheUserInfoPayload() throws Exception {
        start(true);
        login();
        page().hwApplePay(order(uid));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        // A second tap while the first order is in progress is refused with a toast, and only one
        // order is created.
        page().hwApplePay(order(uid));
        assertEquals("Please wait while the order is processed", ShadowToast.getTextOfLatestToast());
        waitFor(() -> shadowOf(game).getLastIntentSenderRequest() != null);

        // One query comes from billing setup and one more from the purchase.
        assertEquals(2, count("PlayStore", "getPurchases"));
        assertEquals(1, server.orderCount());
        Map<String, String> order = server.lastParams("/v2/payment/createOrder");
        assertEquals(uid + " shop60 0.99 s1 r7", String.join(" ", order.get("uid"), order.get("productId"),
                order.get("price"), order.get("serverId"), order.get("roleId")));
        assertEquals("PO100001", UserInfo.getUserinfoInstance().getOrderId());
        assertEquals(10001, shadowOf(game).getLastIntentSenderRequest().requestCode);
        assertEquals(1, count("PlayStore", "getBuyIntent"));
        String log = ShadowLog.getLogsForTag("PlayStore").stream().filter(l -> l.msg.startsWith("getBuyIntent")).findFirst().get().msg;
        // The +8 skips "payload=", which is 8 characters.
        JSONObject payload = new JSONObject(log.substring(log.indexOf("payload=") + 8)); // the developer payload
        assertEquals("PO100001 " + uid + " s1 r7 12 0.99 shop60", String.join(" ", payload.getString("orderId"),
                payload.getString("userId"), payload.getString("serverId"), payload.getString("roleId"),
                payload.getString("roleLevel"), payload.getString("orderMoney"), payload.getString("payId")));
    }

    @Test
    public void aPaidPurchaseCompletesTheOrderIsConsumedAndLogged_aRefusalStillConsumes() throws Exception {
        start(true);
        login();
        buy(uid);
        playResult(Activity.RESULT_OK, store.payPending());
        waitFor(() -> game.payCode != -1);
        assertEquals("0 success", game.payCode + " " + game.payMessage);
        assertEquals("paid", server.orderStatus("PO100001"));
        waitFor(() -> store.getOwnedProducts().isEmpty());
        assertEquals(1, count("Firebase", "logEvent pay_user"));
        assertEquals(1, count("Firebase", "logEvent revenue"));

        // the page names another uid than the session's: the server refuses to complete the order
        later();
        game.payCode = -1;
        buy("999");
        playResult(Activity.RESULT_OK, store.payPending());
        waitFor(() -> game.payCode != -1);
        assertEquals("100302 pay fail", game.payCode + " " + game.payMessage);
        // The refused order stays "created", but the purchase is still consumed on the next line.
        assertEquals("created", server.orderStatus("PO100002"));
        waitFor(() -> store.getOwnedProducts().isEmpty());
        // The count is still 1, because a refused purchase is not logged as pay_user.
        assertEquals(1, count("Firebase", "logEvent pay_user"));
    }

    @Test
    public void aCancelCancelsTheSavedOrder_unreadableDataCancelsWithTheError() throws Exception {
        start(true);
        login();
        buy(uid);
        playResult(Activity.RESULT_CANCELED, null);
        waitFor(() -> "cancelled".equals(server.orderStatus("PO100001")));
        assertEquals("GOOGLE pay cancel", server.lastParams("/v2/payment/cancelOrder").get("msg"));

        later();
        buy(uid);
        playResult(Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{broken").putExtra("INAPP_DATA_SIGNATURE", "sig"));
        waitFor(() -> "cancelled".equals(server.orderStatus("PO100002")));
        String msg = server.lastParams("/v2/payment/cancelOrder").get("msg");
        assertTrue(msg, msg.startsWith("GOOGLE pay error:org.json.JSONException"));
        assertTrue(msg, msg.endsWith("purchaseData=={broken\ndataSignature==sig"));
        // Cancelling on unreadable data never reaches payCallback.
        assertEquals(-1, game.payCode);
    }

    @Test
    public void anUnfinishedPurchaseIsRepairedAtTheNextInventoryQueryWithoutANewOrder() throws Exception {
        server.repairOrderUrl = ""; // a gate naming no repairOrder URL: completeOrder's is used
        start(true);
        login();
        buy(uid);
        store.payPending(); // paid, but the result never reaches the game
        later();
        // This tap's inventory query finds the owned purchase and repairs it: no second order and
        // no second getBuyIntent.
        page().hwApplePay(order(uid));
        waitFor(() -> store.getOwnedProducts().isEmpty());
        assertEquals("paid", server.orderStatus("PO100001"));
        assertEquals("GPA.1", server.lastParams("/v2/payment/completeOrder").get("sourceOrderId"));
        assertEquals(1, server.orderCount());
        assertEquals(1, count("PlayStore", "getBuyIntent"));
        assertEquals(1, count("Firebase", "logEvent pay_user"));
    }

    @Test
    public void anUnreachableRepairServerReportsTheOrderAndKeepsThePurchase() throws Exception {
        // Nothing listens on port 1, so the repair request fails.
        server.repairOrderUrl = "http://127.0.0.1:1/v2/payment/repairOrder";
        start(true);
        login();
        buy(uid);
        store.payPending();
        later();
        page().hwApplePay(order(uid));
        // The failure report goes to connectionLogUrl, which SdkTestSupport points at the server.
        waitFor(() -> server.logs().size() == 1);
        JSONObject report = new JSONObject(server.logs().get(0));
        assertEquals(server.repairOrderUrl, report.getString("api"));
        JSONObject p = report.getJSONObject("params");
        assertEquals(uid + " s1 r7 PO100001 GPA.1", String.join(" ", p.getString("userid"), p.getString("serverId"),
                p.getString("roleId"), p.getString("ordernum"), p.getString("sourceOrderId")));
        assertTrue(p.getString("inAppPurchaseData").contains("standin-token-1"));
        assertEquals(game.getString(R.string.sdk_network_fail2), ShadowToast.getTextOfLatestToast());
        // The unrepaired purchase is not consumed and stays owned.
        assertEquals(List.of(SKU), store.getOwnedProducts());
        assertEquals(0, count("Firebase", "logEvent pay_user"));
    }

    @Test
    public void thePageGetsTheLocalPriceFromTheStore() {
        start(true);
        JsBridge.getInstance(game, game.webView).hwGetCurrency(PRICE_QUERY);
        waitFor(() -> shadowOf(game.webView).getLastEvaluatedJavascript() != null);
        // The price is the catalog's "$0.99", passed on from getSkuDetails.
        assertEquals("hwGetCurrencyCallBacked(\"$0.99\")", shadowOf(game.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void withoutBillingTheLocalPriceIsUsdAndThePageGetsNothing() {
        start(false);
        // The callback must not run: without billing, "USD" is returned directly.
        assertEquals("USD", IabPayManager.getInstance().getLocalPrice(SKU, price -> { throw new AssertionError(price); }));
        JsBridge.getInstance(game, game.webView).hwGetCurrency(PRICE_QUERY);
        // Idling gives any posted callback time to run before the test asserts that nothing was
        // evaluated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(game.webView).getLastEvaluatedJavascript());
        assertTrue(ShadowLog.getLogsForTag("PlayStore").isEmpty());
    }

    @Test
    public void thePurchasesUpdatedBroadcastQueriesTheInventoryUntilRelease() {
        start(true);
        game.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        // The broadcast causes a second inventory query.
        waitFor(() -> count("PlayStore", "getPurchases") == 2);
        SdkManager.getInstance().release(game);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof IabBroadcastReceiver));
        // release() unbinds the billing service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        game.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After release the broadcast no longer queries, so the count stays 2.
        assertEquals(2, count("PlayStore", "getPurchases"));
    }
}
