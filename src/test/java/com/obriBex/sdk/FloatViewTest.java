package com.obriBex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.obriBex.sdk.dialog.FacebookBindDialog;
import com.obriBex.sdk.example.GameActivity;
import com.obriBex.sdk.floatview.FloatMenu;
import com.obriBex.sdk.floatview.FloatView;
import com.obriBex.sdk.pay.SdkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The floating icon on the example game (default screen 320x470 px, icon 58x58 px). Its slide and
 * idle steps run on java.util.Timer threads in real time and post to the main looper: waitFor
 * idles the looper until their result shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatViewTest extends SdkTestSupport {
    private GameActivity game;
    private FloatView view;
    private int dismissCalls;

    private void show(String saved) {
        if (view != null) {
            view.destroy();
        }
        // Clears the saved position first, so a null argument leaves the icon at its default
        // place.
        SharedPreferences.Editor editor = prefs().edit().clear();
        if (saved != null) {
            editor.putString("float_location", saved);
        }
        editor.commit();
        view = FloatView.getInstance(game);
        view.show();
        // Lets the work that show posted run before the window is read.
        waitFor(() -> true);
    }

    private SharedPreferences prefs() {
        return game.getSharedPreferences("location", 0);
    }

    private WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /** A touch at screen point (rawX, rawY): getX/getY are relative to the icon's own window. */
    private void touch(int action, float rawX, float rawY) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Clears the saved position on every press, so saved() waits for this gesture's save
            // and not an older one.
            prefs().edit().clear().commit();
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        // MotionEvent.obtain puts the screen point in getX/getY. Shifting by the window position
        // makes them icon-relative, e.g. an icon at 0|235 touched at 29,264 gives 29,29.
        event.offsetLocation(-window().x, -window().y);
        view.dispatchTouchEvent(event);
        event.recycle();
        waitFor(() -> true);
    }

    private void tap(float rawX, float rawY) {
        touch(MotionEvent.ACTION_DOWN, rawX, rawY);
        touch(MotionEvent.ACTION_UP, rawX, rawY);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** Waits for the end of the slide, which saves the final "x|y". */
    private String saved() {
        waitFor(() -> !prefs().getString("float_location", "").isEmpty());
        String saved = prefs().getString("float_location", "");
        // The saved value, the layout params and the real on-screen position must all agree.
        assertEquals(saved, window().x + "|" + window().y);
        int[] onScreen = new int[2];
        view.getLocationOnScreen(onScreen);
        assertEquals(saved, onScreen[0] + "|" + onScreen[1]);
        return saved;
    }

    private float iconAlpha() {
        return view.findViewById(R.id.iv_floatview).getAlpha();
    }

    private FloatMenu openMenu(float rawX, float rawY, int layout) {
        tap(rawX, rawY);
        FloatMenu menu = FloatMenu.getInstance(game);
        assertTrue(menu.isShowing());
        assertEquals(layout, menu.getContentView().getSourceLayoutResId());
        // A tap also ends in a slide and a save, which are awaited here so no slide is left
        // running.
        saved();
        // Still FloatView's own listener, only counted: how often the menu calls back on dismissal.
        menu.setOnMenuDismissListener(() -> {
            dismissCalls++;
            view.onMenuDismiss();
        });
        return menu;
    }

    @After
    public void stopTheTimers() {
        // A touch cancels the slide and idle timers, which would otherwise post into the next test;
        // the singletons would keep this test's Activity.
        touch(MotionEvent.ACTION_DOWN, window().x, window().y);
        view.destroy();
        FloatMenu.getInstance(game).reset().release().close();
    }

    @Test
    public void showAddsTheIconAtTheSavedPositionOrLeftAtHalfHeight() {
        game = startGame();
        show(null);
        assertTrue(view.isAttachedToWindow());
        // The default is the left edge at half the 470 px height: 470 / 2 = 235.
        assertEquals("0|235", window().x + "|" + window().y);
        // Showing an icon that is already attached keeps it attached.
        view.show();
        assertTrue(view.isAttachedToWindow());

        show("17|40");
        assertTrue(view.isAttachedToWindow());
        assertEquals("17|40", window().x + "|" + window().y);
    }

    @Test
    public void aDragMovesWithTheFingerThenSnapsToTheNearerSideAndIsSaved() {
        game = startGame();
        show(null);
        touch(MotionEvent.ACTION_DOWN, 29, 264);
        touch(MotionEvent.ACTION_MOVE, 45, 280);
        // A 16 px move from the press does not move the icon yet.
        assertEquals("0|235", window().x + "|" + window().y);
        touch(MotionEvent.ACTION_MOVE, 229, 129);
        // The icon follows the finger: (229 - 29, 129 - 264) added to 0|235 gives 200|100.
        assertEquals("200|100", window().x + "|" + window().y);
        touch(MotionEvent.ACTION_UP, 229, 129);
        // The icon centre 229 is right of the screen middle 160, so it slides to 320 - 58 = 262.
        assertEquals("262|100", saved());

        drag(291, 129, 129, 329);
        // From 262|100, the drag by (-162, +200) ends at 100|300. Its centre 129 is left of 160,
        // so x becomes 0.
        assertEquals("0|300", saved());
        view.destroy();
        view = FloatView.getInstance(game);
        view.show();
        // A new instance reads the saved position back.
        assertEquals("0|300", window().x + "|" + window().y);
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void inLandscapeTheMiddleBandSnapsToTheTopAndATapThereOpensTheMenu() {
        game = startGame();
        show(null);
        // Half of the 320 px landscape height.
        assertEquals("0|160", window().x + "|" + window().y);
        drag(29, 189, 229, 79);
        // The drag ends at 200|50 with centre x 229, in the middle band, so y becomes 0 and x is
        // kept.
        assertEquals("200|0", saved());
        openMenu(229, 29, R.layout.float_left_menu_view).dismiss();
    }

    @Test
    public void aTapOnTheLeftEdgeOpensTheLeftMenuWhoseItemZeroOpensFacebookBinding() {
        game = startGame();
        show(null);
        FloatMenu menu = openMenu(29, 264, R.layout.float_left_menu_view);
        assertEquals(1f, iconAlpha(), 0f);

        menu.getContentView().findViewWithTag("float_menu_item0").performClick();
        assertFalse(menu.isShowing());
        // The item click closes the menu without calling the dismiss listener.
        assertEquals(0, dismissCalls);
        assertNotSame(menu, FloatMenu.getInstance(game));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FacebookBindDialog);
        assertTrue(dialog.isShowing());
        // The icon still reaches the idle alpha after the item click.
        waitFor(() -> iconAlpha() == 0.7f);
    }

    @Test
    public void onlyATapFlushOnTheRightEdgeOpensTheRightMenuAndItsDismissalSchedulesTheIdleLook() {
        game = startGame();
        show("200|100");
        // A tap at the centre of an icon that is not flush with the edge only snaps it to the
        // edge; no menu opens.
        tap(229, 129);
        assertFalse(FloatMenu.getInstance(game).isShowing());
        assertEquals("262|100", saved());

        // 291 = 262 + 29, the centre of the icon now flush on the right.
        FloatMenu menu = openMenu(291, 129, R.layout.float_right_menu_view);
        long dismissed = System.currentTimeMillis();
        menu.dismiss();
        assertEquals(1, dismissCalls);
        assertNotSame(menu, FloatMenu.getInstance(game));
        assertEquals(1f, iconAlpha(), 0f);
        waitFor(() -> iconAlpha() == 0.7f);
        // The idle look comes at least 3 s after dismissal.
        assertTrue(System.currentTimeMillis() - dismissed >= 3000);
        assertEquals(1, dismissCalls);
    }

    @Test
    public void destroyDuringTheSlideStopsItsTimer() {
        game = startGame();
        show(null);
        drag(29, 264, 229, 129);
        view.destroy();
        long end = System.currentTimeMillis() + 500;
        // Half a second of real time, in which a slide still running would have saved its
        // position.
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("", prefs().getString("float_location", ""));
    }

    @Test
    public void releaseRemovesTheIconsWindowAndDropsTheSingleton() {
        game = startGame();
        show(null);
        SdkManager.getInstance().release(game);
        assertFalse(view.isAttachedToWindow());
        assertNotSame(view, FloatView.getInstance(game));
    }
}
