/*
 * Takes the book SDK through a full session against a BookPlatform started in this process. It
 * configures and inits the SDK, makes each callback-based request in turn, then downloads and
 * opens one book. Every request goes through call(), which stores the callback's result in the
 * static answer field and pumps the main looper until that field is set, so requests run strictly
 * one after another. The download is followed both by polling getBookState and by DownloadPrinter,
 * an EventBus subscriber registered only while the download runs.
 */
package run;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velvalix.booksdk.BookSdkConfig;
import com.velvalix.booksdk.RJBookManager;
import com.velvalix.booksdk.bean.Book;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.event.DownloadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import bookplatform.BookPlatform;

import static org.robolectric.Shadows.shadowOf;

/**
 * The book SDK's README example against the platform stand-in: init, login, session check, the
 * lists, -Dbook's catalogue, its download and opening it. Prints each answer.
 */
public class BookRun {
    /**
     * Written by call's callback and reset to null before each request, so null means no answer
     * yet; a success whose result is null is treated the same as a timeout.
     */
    static Object answer;

    static void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        BookPlatform platform = BookPlatform.start();
        String bookId = System.getProperty("book", BookPlatform.BOOK_ID);
        System.out.println("platform: " + platform.baseUrl());

        BookSdkConfig config = new BookSdkConfig();
        config.baseUrl = platform.baseUrl();
        config.appId = BookPlatform.APP_ID;
        config.signKey = BookPlatform.SIGN_KEY;
        // Downloaded books go to Run.OUT/books.
        config.bookRootDir = new File(Run.OUT, "books");
        config.cacheRootDir = context.getCacheDir();
        RJBookManager sdk = RJBookManager.getInstance();
        sdk.init(context, BookPlatform.PLATFORM_KEY, config);

        System.out.println("login: " + call(cb -> sdk.login(context, System.getProperty("user", "user1"), cb)));
        System.out.println("syncOrder: " + call(cb -> sdk.syncOrder(context, cb)));
        System.out.println("devices: " + call(cb -> sdk.getDeviceList(context, cb)));
        // The cast expects success; a failure answer is a String and throws ClassCastException
        // here.
        BookList all = (BookList) call(cb -> sdk.getAllBookList(context, cb));
        for (BookList.Group group : all.booklist) {
            for (BookList.Grade grade : group.grade) {
                for (BookList.Item item : grade.section) {
                    System.out.println("all books: " + grade.name + ": " + item.bookid + " " + item.bookname);
                }
            }
        }
        BookList mine = (BookList) call(cb -> sdk.getMyBookList(context, cb));
        System.out.println("my books: " + mine.booklist.size());
        Object got = call(cb -> sdk.getBookItemById(context, bookId, cb));
        // A failed lookup answers with the "failed CODE: MESSAGE" string, which is printed before
        // the run stops.
        if (!(got instanceof BookList.Item)) {
            System.out.println("book " + bookId + ": " + got);
            return;
        }
        BookList.Item book = (BookList.Item) got;
        System.out.println("book: " + book.bookid + " " + book.bookname + " " + book.downloadurl);
        @SuppressWarnings("unchecked")
        List<Book.BookItem> catalog = (List<Book.BookItem>) call(cb -> sdk.getMyBookCatalog(context, book, cb));
        for (Book.BookItem item : catalog) {
            System.out.println("catalogue: " + item.unit + " / " + item.title + " (page " + item.page + ")");
        }
        System.out.println("auth state: " + sdk.getBookState(context, bookId));

        Object listener = new DownloadPrinter();
        EventBus.getDefault().register(listener);
        sdk.downloadBook(book);
        // Polls for up to 60 s until the book's state is 2; the state is printed whether or not it
        // got there.
        long end = System.currentTimeMillis() + 60000;
        while (sdk.getBookState(book) != 2 && System.currentTimeMillis() < end) {
            idle();
        }
        EventBus.getDefault().unregister(listener);
        System.out.println("download state: " + sdk.getBookState(book) + ", cache " + sdk.getCacheDirSize(context) + " bytes");

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        int action = sdk.openBook(host, book, false, true);
        // Null if openBook started no activity, which would make the print below throw; the
        // experience_mode extra picks the trial or full label.
        Intent intent = shadowOf(host).getNextStartedActivity();
        System.out.println("openBook: " + action + " -> " + intent.getComponent().getShortClassName()
                + (intent.getBooleanExtra("experience_mode", false) ? " (trial)" : " (full)"));
    }

    public static class DownloadPrinter {
        /**
         * Starts at -1, but -1/25 truncates to 0 in Java, so a first event below 25% in state 2 is
         * not printed.
         */
        int progress = -1;

        @Subscribe
        public void onDownload(DownloadEvent event) {
            // Prints every event whose state is not 2; in state 2 it prints only when progress
            // enters a new 25% band, for example 20 then 30 prints because 0 differs from 1.
            if (event.downloadInfo.progress / 25 != progress / 25 || event.downloadInfo.state != 2) {
                System.out.println("download: state " + event.downloadInfo.state + ", "
                        + event.downloadInfo.progress + "%");
            }
            progress = event.downloadInfo.progress;
        }
    }

    interface Call {
        void run(ReqCallBack callback);
    }

    /** The call's answer: what reached onReqSuccess, or "failed CODE: MESSAGE". */
    static Object call(Call call) throws Exception {
        answer = null;
        call.run(new ReqCallBack() {
            public void onReqSuccess(Object result) {
                answer = result;
            }

            public void onReqFailed(int code, String msg) {
                answer = "failed " + code + ": " + msg;
            }
        });
        // Gives up after 20 s and returns null if no callback came.
        long end = System.currentTimeMillis() + 20000;
        while (answer == null && System.currentTimeMillis() < end) {
            idle();
        }
        return answer;
    }

    static void idle() throws InterruptedException {
        // Runs the main looper's pending tasks, then sleeps 20 ms so background threads get real
        // time to post their results.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
