package com.pelbelor.fep.aphone;

import android.os.Looper;

import com.pelbelor.fep.aphone.util.AppPreferences;

import java.util.function.BooleanSupplier;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the app's server stand-in with the settings pointing at it, and waiting. */
public class AppTests {
    public static AppServer startServer() throws Exception {
        AppServer server = AppServer.start();
        AppPreferences.putString(OwnApplicationLike.getOauthApplicationContext(), AppPreferences.URL_CONFIG_KEY, server.url());
        return server;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }
}
