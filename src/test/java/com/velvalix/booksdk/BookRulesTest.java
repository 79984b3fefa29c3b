/*
 * Tests the rules behind the book SDK's jobs on top of BookSdkTestBase, which starts the book
 * platform, initialises RJBookManager and waits for callbacks. Each test arranges platform state
 * (grants with deadlines, slowed chunks, wrong keys, bad URLs), calls the SDK through call, and
 * reads back codes, files, hit counts and download states. The cases cover the order of catalogue
 * sources, trial opening, resuming a stopped download from its temp file, failed downloads, server
 * error codes, the 9999 code for unreachable or unreadable replies, and URL signing.
 */
package com.velvalix.booksdk;

import android.app.Activity;

import com.google.gson.Gson;
import com.velvalix.booksdk.bean.Book;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.downloader.DownloadInfo;
import com.velvalix.booksdk.tool.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Collections;
import java.util.List;

import bookplatform.BookPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the book jobs rest on: where a catalogue comes from, auth, resume, errors. */
public class BookRulesTest extends BookSdkTestBase {
    /**
     * Path of the catalogue zip on the platform, used both to count requests and to check the
     * signed URL.
     */
    static final String CATALOGUE = "/catalogue/" + BookPlatform.BOOK_ID + ".zip";

    @Test
    public void catalogueComesFromTheDownloadThenTheUrlCacheThenTheNetwork() throws Exception {
        BookList.Item item = item(BookPlatform.BOOK_ID);
        // The first call fetches the zip once and leaves a file in the URL cache keyed by the
        // catalogue URL.
        assertEquals(4, catalog(item).size());
        assertEquals(1, platform.hits(CATALOGUE));
        assertTrue(BookRepository.getInstance().getUrlCacheFile(item.catalogueurl).exists());

        // The second call is served from the URL cache, so the hit count stays at 1.
        assertEquals(4, catalog(item).size());
        assertEquals(1, platform.hits(CATALOGUE));

        // A book JSON with one BookItem is written where a downloaded book lives. The catalogue
        // then has 1 entry instead of 4 and makes no request, so the download is read before the
        // URL cache.
        Book downloaded = new Book();
        downloaded.bookaudio = new Book.BookAudio();
        downloaded.bookaudio.bookitem = Collections.singletonList(new Book.BookItem());
        Utils.StringToFile(new Gson().toJson(downloaded),
                BookRepository.getInstance().getBookJsonFile(BookPlatform.BOOK_ID), "utf-8");
        assertEquals(1, catalog(item).size());
        assertEquals(1, platform.hits(CATALOGUE));
    }

    @Test
    public void expiredOrDemoOpensTheTrial() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        login("user1");
        // Deadlines are epoch seconds: now - 1 has already expired, and now + 3600 is valid for an
        // hour.
        long now = System.currentTimeMillis() / 1000;
        platform.grant(BookPlatform.BOOK_ID, now - 1);
        platform.grant(BookPlatform.BOOK_ID_2, now + 3600);
        call(cb -> sdk.syncOrder(context, cb));

        // The expired book returns 2 and opens in trial mode.
        assertEquals(2, sdk.openBook(activity, item(BookPlatform.BOOK_ID), false, false));
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("experience_mode", false));
        // With the third argument true, a book granted for another hour still returns 0 and opens
        // in trial mode.
        assertEquals(0, sdk.openBook(activity, item(BookPlatform.BOOK_ID_2), true, false));
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("experience_mode", false));

        // Logout drops the local grants, so the still-valid book's state falls to 0.
        assertTrue(sdk.logout(context));
        assertEquals(0, sdk.getBookState(context, BookPlatform.BOOK_ID_2));
    }

    @Test
    public void aStoppedDownloadResumesFromItsTempFileAndUnzips() throws Exception {
        BookList.Item item = item(BookPlatform.BOOK_ID);
        File temp = new File(context.getFilesDir(), "books_root/books/" + BookPlatform.BOOK_ID + "/all.tmp");
        // A 100 ms pause between chunks keeps the download running long enough to stop it once the
        // temp file passes 8000 bytes.
        platform.chunkDelayMs = 100;
        sdk.downloadBook(item);
        waitFor(() -> temp.length() > 8000);
        sdk.stopDownload(item);
        // Stopping ends with a NONE event, and the book counts as not downloaded, yet the temp
        // file is kept, shorter than the full zip.
        waitForDownload();
        assertEquals(DownloadInfo.STATE_NONE, lastDownloadState());
        assertEquals(0, sdk.getBookState(item));
        long kept = temp.length();
        // platform.file takes the path below the base URL, so that prefix is cut from the download
        // URL.
        assertTrue(kept > 0 && kept < platform.file(item.downloadurl.substring(platform.baseUrl().length())).length);

        platform.chunkDelayMs = 0;
        // Cleared so lastDownloadState and waitForDownload see only the resumed run.
        downloadStates.clear();
        sdk.downloadBook(item);
        waitForDownload();
        assertEquals(DownloadInfo.STATE_SUCCESS, lastDownloadState());
        // The resume asks for bytes from the kept length on; for example, 8192 kept bytes give
        // "bytes=8192-".
        assertEquals("bytes=" + kept + "-", platform.lastRange);
        // After unzipping, the temp file is gone, and the book JSON has 8 pages, the first with 3
        // tracks, plus the extracted anim.gif.
        assertFalse(temp.exists());
        Book book = Utils.parseJsonFile(BookRepository.getInstance().getBookJsonFile(BookPlatform.BOOK_ID), Book.class);
        assertEquals(8, book.bookpage.size());
        assertEquals(3, book.bookpage.get(0).track_info.size());
        assertTrue(BookRepository.getInstance().getResourceFile(BookPlatform.BOOK_ID, "anim.gif", false).exists());
        sdk.deleteBook(item);
    }

    @Test
    public void aFailedDownloadIsAnErrorAndStaysListed() throws Exception {
        BookList.Item item = item(BookPlatform.BOOK_ID_2);
        // Points at a file the platform does not have.
        item.downloadurl = platform.baseUrl() + "/book/missing.zip";
        sdk.downloadBook(item);
        waitForDownload();
        assertEquals(DownloadInfo.STATE_ERROR, lastDownloadState());
        // The repository keeps the record with the ERROR state, so the book stays listed until
        // deleteBook removes the record.
        assertEquals(DownloadInfo.STATE_ERROR, BookRepository.getInstance().getDownloadInfo(item.bookid).state);
        sdk.deleteBook(item);
        assertNull(BookRepository.getInstance().getDownloadInfo(item.bookid));
    }

    @Test
    public void aServerErrcodeReachesOnReqFailedWithItsMessage() throws Exception {
        // startSdk logged out, so syncOrder fails with session code 4 and its message, and the
        // callback runs on the main thread.
        Answer check = call(cb -> sdk.syncOrder(context, cb));
        assertEquals(Integer.valueOf(4), check.code);
        assertEquals("session invalid, please log in again", check.msg);
        assertTrue(check.onMainThread);
        Answer byId = call(cb -> sdk.getBookItemById(context, "no-such-book", cb));
        assertEquals(Integer.valueOf(3), byId.code);
        assertEquals("book not found", byId.msg);
        Answer remove = call(cb -> sdk.removeDevice(context, Collections.singletonList("x"), cb));
        assertEquals(Integer.valueOf(4), remove.code);

        // After re-init with a platform key the server rejects, requests fail with code 1, login
        // included.
        sdk.init(context, "wrong-key", config(BookPlatform.SIGN_KEY));
        Answer list = call(cb -> sdk.getAllBookList(context, cb));
        assertEquals(Integer.valueOf(1), list.code);
        assertEquals("invalid plantform_key", list.msg);
        assertEquals(Integer.valueOf(1), login("user1").code);
    }

    @Test
    public void anUnreachablePlatformFailsWith9999() throws Exception {
        BookSdkConfig config = config(BookPlatform.SIGN_KEY);
        // Nothing listens on port 1 of the loopback address, so the connection fails and the SDK
        // reports 9999 instead of a server code.
        config.baseUrl = "http://127.0.0.1:1";
        sdk.init(context, BookPlatform.PLATFORM_KEY, config);
        assertEquals(Integer.valueOf(9999), login("user1").code);
        assertEquals(Integer.valueOf(9999), call(cb -> sdk.getMyBookList(context, cb)).code);
    }

    @Test
    public void aReplyThatIsNoJsonOrNoZipFailsWith9999() throws Exception {
        BookList.Item item = new BookList.Item();
        item.bookid = "1003";
        item.catalogueurl = platform.baseUrl() + "/catalogue/1003.zip";
        // The test expects the reply for book 1003's catalogue to be unusable as a zip, which
        // gives 9999.
        assertEquals(Integer.valueOf(9999), call(cb -> sdk.getMyBookCatalog(context, item, cb)).code);

        BookSdkConfig config = config(BookPlatform.SIGN_KEY);
        // With the /down prefix the replies are expected not to be JSON, which also gives 9999.
        config.baseUrl = platform.baseUrl() + "/down";
        sdk.init(context, BookPlatform.PLATFORM_KEY, config);
        assertEquals(Integer.valueOf(9999), call(cb -> sdk.getAllBookList(context, cb)).code);
    }

    @Test
    public void theBookUrlIsSignedWithTheConfiguredKey() throws Exception {
        // getBookItem answers synchronously, and the item's catalogue URL is the base URL plus
        // CATALOGUE.
        BookList.Item item = BookRepository.getInstance().getBookItem(context, BookPlatform.BOOK_ID);
        assertEquals(platform.baseUrl() + CATALOGUE, item.catalogueurl);

        // With a sign key that does not match, no item is found for BOOK_ID_2 and null comes back.
        BookRepository.getInstance().init(context, config("not-the-key"));
        assertNull(BookRepository.getInstance().getBookItem(context, BookPlatform.BOOK_ID_2));
    }

    @SuppressWarnings("unchecked")
    private List<Book.BookItem> catalog(BookList.Item item) throws Exception {
        // The raw object passed to onReqSuccess, cast to a list; it is null if the request failed
        // instead.
        return (List<Book.BookItem>) call(cb -> sdk.getMyBookCatalog(context, item, cb)).result;
    }

    private BookList.Item item(String bookId) throws Exception {
        return (BookList.Item) call(cb -> sdk.getBookItemById(context, bookId, cb)).result;
    }
}
