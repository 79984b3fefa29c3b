/*
 * Runs each public job of RJBookManager once against the book platform from BookSdkTestBase: init,
 * login and session, order sync and book states, device list and removal, book lists and
 * catalogue, download and delete, cache handling, theme colour and openBook. Tests chain SDK calls
 * through call and check their results together with the preferences, cache files and repository
 * files the SDK leaves behind. Grants use deadlines in epoch seconds, so now + 3600 is valid for
 * an hour and a past value has expired.
 */
package com.velvalix.booksdk;

import android.app.Activity;
import android.content.Intent;

import com.velvalix.booksdk.bean.Book;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.downloader.DownloadInfo;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.ui.ClickReadActivity;
import com.velvalix.booksdk.ui.Md5Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import bookplatform.BookPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each public job of RJBookManager, against the stand-in platform. */
public class RJBookManagerTest extends BookSdkTestBase {

    @Test
    public void initPointsTheSdkAtTheConfiguredPlatformAndFolders() {
        assertEquals(platform.baseUrl(), NetUtils.getBaseUrl(context));
        File root = new File(context.getFilesDir(), "books_root");
        // A book's JSON lives under books/<id>, with the MD5 of "book.json" as its file name.
        assertEquals(new File(root, "books/1001/" + Md5Utils.md5("book.json")),
                BookRepository.getInstance().getBookJsonFile("1001"));
        assertEquals(new File(context.getCacheDir(), "book_cache"), BookRepository.getInstance().getBookCacheDir());
    }

    @Test
    public void loginSyncOrderDevicesAndLogout() throws Exception {
        Answer login = login("user1");
        assertTrue(login.onMainThread);
        // Login answers with a raw JSON string whose errcode "0" means success; the user id and a
        // session id are then saved in preferences.
        assertEquals("0", new JSONObject((String) login.result).getString("errcode"));
        assertEquals("user1", PreferenceUtil.getSharePref(context, "USER_ID", ""));
        assertFalse(PreferenceUtil.getSharePref(context, "SESSION_ID", "").isEmpty());

        platform.grant(BookPlatform.BOOK_ID, System.currentTimeMillis() / 1000 + 3600);
        // A null code means onReqSuccess ran; the sync writes an authbook file to the cache, and
        // getBookState then reports 1 for the granted book.
        assertNull(call(cb -> sdk.syncOrder(context, cb)).code);
        assertTrue(new File(context.getCacheDir(), "authbook").exists());
        assertEquals(1, sdk.getBookState(context, BookPlatform.BOOK_ID));

        JSONObject devices = new JSONObject((String) call(cb -> sdk.getDeviceList(context, cb)).result);
        assertEquals(1, devices.getJSONArray("devices").length());
        String devId = devices.getJSONArray("devices").getJSONObject(0).getString("dev_id");
        // Removing "other" and the real id reports 1 removed: only the registered device counts.
        Answer removed = call(cb -> sdk.removeDevice(context, Arrays.asList("other", devId), cb));
        assertEquals(1, new JSONObject((String) removed.result).getInt("removed"));
        devices = new JSONObject((String) call(cb -> sdk.getDeviceList(context, cb)).result);
        assertEquals(0, devices.getJSONArray("devices").length());

        Answer logout = call(cb -> sdk.logout(context, cb));
        assertNull(logout.code);
        // Logout with a callback deletes authbook, and the book's state returns to 0.
        assertFalse(new File(context.getCacheDir(), "authbook").exists());
        assertEquals(0, sdk.getBookState(context, BookPlatform.BOOK_ID));
        // the session ended on the platform
        assertEquals(Integer.valueOf(4), call(cb -> sdk.syncOrder(context, cb)).code);
    }

    @Test
    public void listsBookByIdAndCatalogue() throws Exception {
        BookList all = (BookList) call(cb -> sdk.getAllBookList(context, cb)).result;
        // Lists nest as booklist, grade, section: the first entry has two grades, and its first
        // section's first item is the sample book.
        assertEquals(2, all.booklist.get(0).grade.size());
        BookList.Item item = all.booklist.get(0).grade.get(0).section.get(0);
        assertEquals("Sample Book", item.bookname);

        BookList mine = (BookList) call(cb -> sdk.getMyBookList(context, cb)).result;
        // Nothing is granted at first, so my list is empty; granting BOOK_ID_2 puts it in.
        assertTrue(mine.booklist.isEmpty());
        platform.grant(BookPlatform.BOOK_ID_2, System.currentTimeMillis() / 1000 + 3600);
        mine = (BookList) call(cb -> sdk.getMyBookList(context, cb)).result;
        assertEquals(BookPlatform.BOOK_ID_2, mine.booklist.get(0).grade.get(0).section.get(0).bookid);

        BookList.Item byId = (BookList.Item) call(cb -> sdk.getBookItemById(context, "1002", cb)).result;
        assertEquals("Second Book", byId.bookname);

        @SuppressWarnings("unchecked")
        List<Book.BookItem> catalog = (List<Book.BookItem>) call(cb -> sdk.getMyBookCatalog(context, item, cb)).result;
        // The catalogue has 4 items in order, the last one in Unit 2 covering page indexes 6 and
        // 7.
        assertEquals(4, catalog.size());
        assertEquals("Unit 1", catalog.get(0).unit);
        assertEquals("Unit 2", catalog.get(3).unit);
        assertTrue(Arrays.equals(new int[]{6, 7}, catalog.get(3).pageindex));
    }

    @Test
    public void bookStateByDeadlineAndByDownload() throws Exception {
        // State 0 while logged out, and for an empty id as well.
        assertEquals(0, sdk.getBookState(context, BookPlatform.BOOK_ID));
        assertEquals(0, sdk.getBookState(context, ""));
        login("user1");
        long now = System.currentTimeMillis() / 1000;
        platform.grant(BookPlatform.BOOK_ID, now + 3600);
        platform.grant(BookPlatform.BOOK_ID_2, now - 10);
        call(cb -> sdk.syncOrder(context, cb));
        // A deadline an hour ahead gives 1, and one 10 s past gives 2.
        assertEquals(1, sdk.getBookState(context, BookPlatform.BOOK_ID));
        assertEquals(2, sdk.getBookState(context, BookPlatform.BOOK_ID_2));

        BookList.Item item = item(BookPlatform.BOOK_ID_2);
        // The item overload goes by download instead: 0 before, 2 after a finished download.
        assertEquals(0, sdk.getBookState(item));
        sdk.downloadBook(item);
        waitForDownload();
        assertEquals(2, sdk.getBookState(item));
    }

    @Test
    public void downloadUnzipsTheBookAndDeleteRemovesIt() throws Exception {
        BookList.Item item = item(BookPlatform.BOOK_ID);
        sdk.downloadBook(item);
        waitForDownload();
        // Event order: WAIT first, DOWNLOAD later, UNZIP before SUCCESS.
        assertEquals(DownloadInfo.STATE_WAIT, (int) downloadStates.get(0));
        assertTrue(downloadStates.contains(DownloadInfo.STATE_DOWNLOAD));
        assertTrue(downloadStates.indexOf(DownloadInfo.STATE_UNZIP) < downloadStates.indexOf(DownloadInfo.STATE_SUCCESS));
        BookRepository repo = BookRepository.getInstance();
        // After unzipping, the JSON, the page image p8.png and the audio p1.mp3 exist, and a
        // positive book time is recorded.
        assertTrue(repo.getBookJsonFile(BookPlatform.BOOK_ID).exists());
        assertTrue(repo.getBookResourceFile(BookPlatform.BOOK_ID, "p8.png").exists());
        assertTrue(repo.getResourceFile(BookPlatform.BOOK_ID, "p1.mp3", false).exists());
        assertTrue(repo.getBookTime(BookPlatform.BOOK_ID) > 0);

        // deleteBook returns true, removes the files and resets the item's state to 0.
        assertTrue(sdk.deleteBook(item));
        assertFalse(repo.getBookJsonFile(BookPlatform.BOOK_ID).exists());
        assertEquals(0, sdk.getBookState(item));
    }

    @Test
    public void cacheSizeClearAndThemeColour() throws Exception {
        BookList.Item item = item(BookPlatform.BOOK_ID);
        // Fetching a catalogue writes to the cache, so its size is above 0 until deleteCacheDir
        // empties it.
        call(cb -> sdk.getMyBookCatalog(context, item, cb));
        assertTrue(sdk.getCacheDirSize(context) > 0);
        assertTrue(sdk.deleteCacheDir(context));
        assertEquals(0, sdk.getCacheDirSize(context));

        // The colour string is stored as given under "left_bottom_color".
        sdk.setThemeColor(context, "#ff8800");
        assertEquals("#ff8800", PreferenceUtil.getSharePref(context, "left_bottom_color", ""));
    }

    @Test
    public void openBookIsTrialUnlessAuthorisedAndNotExpired() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookList.Item item = item(BookPlatform.BOOK_ID);
        // While logged out, openBook returns 0 and starts ClickReadActivity in trial mode, with
        // the item passed as the "book" parcelable.
        assertEquals(0, sdk.openBook(activity, item, false, true));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClickReadActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("experience_mode", false));
        assertEquals(BookPlatform.BOOK_ID, ((BookList.Item) intent.getParcelableExtra("book")).bookid);

        login("user1");
        platform.grant(BookPlatform.BOOK_ID, System.currentTimeMillis() / 1000 + 3600);
        call(cb -> sdk.syncOrder(context, cb));
        // After a grant and a sync it returns 1 and opens outside trial mode, and the fifth
        // argument 3 is stored as the book's last-read value.
        assertEquals(1, sdk.openBook(activity, item, false, true, 3));
        assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("experience_mode", true));
        assertEquals(3, PreferenceUtil.getLastRead(context, BookPlatform.BOOK_ID));
    }

    protected BookList.Item item(String bookId) throws Exception {
        return (BookList.Item) call(cb -> sdk.getBookItemById(context, bookId, cb)).result;
    }
}
