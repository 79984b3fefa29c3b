package com.velvalix.booksdk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velvalix.booksdk.BookSdkConfig;
import com.velvalix.booksdk.RJBookManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import bookplatform.BookPlatform;

/**
 * What the screen tests and the runner share: the SDK set up as a host does it against the platform
 * stand-in, and a wait that runs the main looper.
 */
public class ScreenTry {
    public static BookPlatform initSdk() throws Exception {
        BookPlatform platform = BookPlatform.start();
        platform.reset();
        Context context = RuntimeEnvironment.getApplication();
        BookSdkConfig config = new BookSdkConfig();
        config.appId = BookPlatform.APP_ID;
        config.signKey = BookPlatform.SIGN_KEY;
        config.baseUrl = platform.baseUrl();
        config.bookRootDir = new File(context.getFilesDir(), "books");
        config.cacheRootDir = context.getCacheDir();
        RJBookManager.getInstance().init(context, BookPlatform.PLATFORM_KEY, config);
        Speaker.heard.reset();
        return platform;
    }

    /** Runs the main looper, its clock keeping up with real time, until done holds or ms pass. */
    public static boolean await(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
