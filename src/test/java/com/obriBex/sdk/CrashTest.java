package com.obriBex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.obriBex.sdk.util.CrashHandler;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The CrashHandler that SdkApplication starts. Its own class: a security manager
 * turns the handler's System.exit into a recorded status instead of the end of the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest extends SdkTestSupport {
    /**
     * Written on the crashing thread and read by the test thread.
     */
    private static volatile Integer exitStatus;

    @Test
    @SuppressWarnings("removal")
    public void anUncaughtExceptionToastsUploadsTheReportAndExits() {
        startGame(); // the gate hands out the logUrl
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // Every permission is allowed; only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                // Throwing here stops System.exit, so the JVM keeps running.
                throw new SecurityException("the test keeps the JVM running");
            }
        });
        try {
            new Thread(() -> {
                throw new IllegalStateException("boom on a game thread");
            }).start();
            waitFor(() -> exitStatus != null);
        } finally {
            // Removed in finally even if the wait times out, so later tests run without it.
            System.setSecurityManager(null);
        }
        assertEquals(0, (int) exitStatus);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("应用开小差了，稍后重启下，亲！", ShadowToast.getTextOfLatestToast());
        waitFor(() -> server.logs().size() == 1);
        String report = server.logs().get(0);
        assertTrue(report.contains("MODEL=" + Build.MODEL + "\n"));
        assertTrue(report.contains("versionCode="));
        // The trace's first frame is the lambda in this class that threw.
        assertTrue(report.contains("java.lang.IllegalStateException: boom on a game thread\n"
                + "\tat com.obriBex.sdk.CrashTest"));
    }
}
