/*
 * Base for the book SDK tests. Before each test it starts and resets the book platform, points
 * RJBookManager at it with valid keys, logs out and subscribes to EventBus download events. SDK
 * requests report through ReqCallBack; call bridges this by passing an Answer and running the main
 * looper in waitFor until the answer arrives. Download events are recorded in downloadStates, and
 * waitForDownload reads them to tell when a download has ended.
 */
package com.velvalix.booksdk;

import android.app.Application;
import android.os.Looper;

import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.downloader.DownloadInfo;
import com.velvalix.booksdk.event.DownloadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bookplatform.BookPlatform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK set up against the stand-in platform, with waits for its main-thread answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class BookSdkTestBase {
    protected Application context;
    protected BookPlatform platform;
    /**
     * One SDK instance shared by every test, which is why startSdk re-initialises it and logs out
     * each time.
     */
    protected RJBookManager sdk = RJBookManager.getInstance();
    /** States of the DownloadEvents seen, in order. */
    protected final List<Integer> downloadStates = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        context = RuntimeEnvironment.getApplication();
        platform = BookPlatform.start();
        platform.reset();
        sdk.init(context, BookPlatform.PLATFORM_KEY, config(BookPlatform.SIGN_KEY));
        // Removes any session stored by an earlier test, so each test starts logged out, which the
        // error-code tests rely on.
        sdk.logout(context);
        EventBus.getDefault().register(this);
    }

    @After
    public void stopSdk() {
        // The default EventBus is process-wide; without unregistering, this instance would keep
        // receiving events after its test ends.
        EventBus.getDefault().unregister(this);
    }

    protected BookSdkConfig config(String signKey) {
        BookSdkConfig config = new BookSdkConfig();
        config.baseUrl = platform.baseUrl();
        config.appId = BookPlatform.APP_ID;
        config.signKey = signKey;
        // Book files go under files/books_root, where the tests look for temp, JSON and resource
        // files.
        config.bookRootDir = new File(context.getFilesDir(), "books_root");
        config.cacheRootDir = context.getCacheDir();
        return config;
    }

    /**
     * EventBus delivers on the posting thread by default, which can be a download thread, so the
     * list is locked here and in lastDownloadState.
     */
    @Subscribe
    public void onDownload(DownloadEvent event) {
        synchronized (downloadStates) {
            downloadStates.add(event.downloadInfo.state);
        }
    }

    protected int lastDownloadState() {
        synchronized (downloadStates) {
            // Returns -1 while no event has arrived.
            return downloadStates.isEmpty() ? -1 : downloadStates.get(downloadStates.size() - 1);
        }
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    protected void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s by failing the assertion.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the callbacks posted to the main thread, where the SDK delivers its
            // answers; the short sleep gives worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected void waitForDownload() throws Exception {
        // A NONE state ends the wait only when another event came before it, as when WAIT precedes
        // a stop.
        waitFor(() -> lastDownloadState() == DownloadInfo.STATE_SUCCESS
                || lastDownloadState() == DownloadInfo.STATE_ERROR
                || (lastDownloadState() == DownloadInfo.STATE_NONE && downloadStates.size() > 1));
    }

    /** An SDK answer: what reached onReqSuccess, or the code and message of onReqFailed. */
    protected static class Answer implements ReqCallBack {
        public Object result;
        public Integer code;
        public String msg;
        public boolean onMainThread;
        /**
         * Volatile, and set after result, code and msg, so a thread that reads done as true also
         * sees those fields.
         */
        volatile boolean done;

        @Override
        public void onReqSuccess(Object result) {
            this.result = result;
            finish();
        }

        @Override
        public void onReqFailed(int errorCode, String errorMsg) {
            // code stays null unless onReqFailed ran, which tests use to assert success.
            code = errorCode;
            msg = errorMsg;
            finish();
        }

        private void finish() {
            // Records whether the SDK delivered this callback on the main thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }

    protected interface Call {
        void run(ReqCallBack callback);
    }

    protected Answer call(Call call) throws Exception {
        final Answer answer = new Answer();
        // A fresh Answer for each call, so a finished earlier answer cannot end this wait.
        call.run(answer);
        waitFor(() -> answer.done);
        return answer;
    }

    protected Answer login(String userId) throws Exception {
        return call(cb -> sdk.login(context, userId, cb));
    }
}
