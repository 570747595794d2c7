package com.obriBex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obriBex.sdk.example.GameActivity;
import com.obriBex.sdk.util.SdkConfig;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import platform.PlatformServer;

/**
 * Shared set-up: the platform server stand-in on 127.0.0.1, the SDK's gate and log settings
 * pointed at it, and the example game Activity.
 */
public abstract class SdkTestSupport {
    /**
     * A new server is started for each test and stopped after it.
     */
    protected PlatformServer server;

    @Before
    public void startServer() throws Exception {
        server = new PlatformServer(GameActivity.APP_KEY).start();
        // These are static settings. JUnit runs this @Before ahead of a subclass's, so they are
        // set before any game starts.
        SdkConfig.gateUrl = server.gateUrl();
        SdkConfig.connectionLogUrl = server.logUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the example game and waits until the gate has answered and init has called back. */
    protected GameActivity startGame() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        waitFor(() -> game.initResult != null);
        return game;
    }

    /** Drops each class's singleton (its static field of its own type), as a fresh process would. */
    public static void clearSingletons(Class<?>... classes) throws IllegalAccessException {
        for (Class<?> c : classes) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                // Only fields of exactly the class's own type are cleared. They must be static,
                // because set(null, …) throws for an instance field.
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // This uses wall-clock time, since server and SDK background threads run in real time, not
        // looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle() runs only tasks that are due now; delayed ones wait for idleFor, as in
            // later().
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause lets background threads make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // This runs tasks posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
