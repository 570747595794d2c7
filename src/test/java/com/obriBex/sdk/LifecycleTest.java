package com.obriBex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.obriBex.sdk.example.GameActivity;
import com.obriBex.sdk.lifecycle.SdkLifecycle;
import com.obriBex.sdk.model.ValueHolder;
import com.obriBex.sdk.util.AppUtils;
import com.obriBex.sdk.util.EventBusHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** SdkLifecycle forwarding from the example, clearWebView, setDebug. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends SdkTestSupport {

    @Test
    public void onDestroyUnregistersTheGameFromEventBus() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        waitFor(() -> game.initResult != null);
        // While the game is alive, a posted playVideo reaches it.
        EventBusHelper.post(new ValueHolder("playVideo"));
        assertEquals("playVideo", game.lastVideoRequest);
        game.lastVideoRequest = null;

        controller.pause().stop().destroy();
        // After destroy the game no longer receives events, so the next post leaves it untouched.
        assertFalse(EventBus.getDefault().isRegistered(game));
        EventBusHelper.post(new ValueHolder("playVideo"));
        assertNull(game.lastVideoRequest);
    }

    @Test
    public void resultCode998HandsTheGameUrlToTheCallbackAs999() {
        GameActivity game = startGame();
        Intent data = new Intent().putExtra("gameUrl", server.baseUrl() + "/game?uid=5");
        // Result code 998 with the extra gameUrl reaches the game's callback as code 999, with
        // that URL as the message.
        shadowOf(game).callOnActivityResult(1, 998, data);
        assertEquals(999, game.payCode);
        assertEquals(server.baseUrl() + "/game?uid=5", game.payMessage);
    }

    @Test
    public void clearWebViewDetachesItAndLoadsABlankPage() {
        GameActivity game = startGame();
        ViewGroup parent = (ViewGroup) game.webView.getParent();
        assertSame(game.webView, parent.getChildAt(0));

        SdkLifecycle.getInstance().clearWebView(game.webView);
        assertNull(game.webView.getParent());
        assertEquals(0, parent.getChildCount());
        // The detached web view is left on about:blank.
        assertEquals("about:blank", shadowOf(game.webView).getLastLoadedUrl());
        // A null web view is accepted without an exception.
        SdkLifecycle.getInstance().clearWebView(null);
    }

    @Test
    public void setDebugTurnsTheSdkDebugLogOnAndOff() {
        SdkLifecycle.getInstance().setDebug(true);
        AppUtils.logDebug("LifecycleTest", "on");
        SdkLifecycle.getInstance().setDebug(false);
        AppUtils.logDebug("LifecycleTest", "off");
        // Only the line logged while debug was on is recorded.
        assertEquals(1, ShadowLog.getLogsForTag("LifecycleTest").size());
        assertEquals("on", ShadowLog.getLogsForTag("LifecycleTest").get(0).msg);
    }
}
