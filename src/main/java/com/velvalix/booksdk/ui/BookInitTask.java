/*
 * Loads a book's json and thumbnail pack on a background thread for an activity, then hands the
 * parsed Book and catalogue item back to it. The background step tries the downloaded book's json
 * first, then a cached copy keyed by the catalogue url, then a zipped download, and stops at the
 * first one that parses. The url comes from params or, if that is empty, from the book item looked
 * up by id. It then fetches and unpacks the thumbnail zip when the book has audio with a thumbnail
 * url. Results travel in the book and item fields rather than the Void result, and onPostResult
 * passes them to the activity through InitCallback.
 */
package com.velvalix.booksdk.ui;

import android.os.Build;
import android.text.TextUtils;

import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.bean.Book;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.tool.Logger;
import com.velvalix.booksdk.tool.Utils;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.InputStream;

/**
 * Execute with two params, bookId then url; the url may be empty.
 */
public class BookInitTask extends WeakAsyncTask<String, Void, Void, AbsActivity> {
    @Override
    protected Void runInBackground(AbsActivity activity, String... params) {
        // Both params must be passed; a call with fewer throws ArrayIndexOutOfBoundsException
        // here.
        String bookId = params[0];
        String url = params[1];

        // Runs before the json lookup. A book json found at this step takes priority, because the
        // url path below runs only while book is still null.
        BookRepository.getInstance().unzipDownloadedBook(bookId);
        File bookJsonFile = BookRepository.getInstance().getBookJsonFile(bookId);
        if (bookJsonFile != null && bookJsonFile.exists()) {
            Logger.i("BookInitTask", "read download book json file");
            this.book = Utils.parseJsonFile(bookJsonFile, Book.class);
        }

        // With no url given, the book item's catalogue url is used instead. When a url is passed,
        // item stays null, so the callback then receives a null item.
        if (TextUtils.isEmpty(url)) {
            this.item = BookRepository.getInstance().getBookItem(activity, bookId);
            if (this.item != null) {
                url = item.catalogueurl;
            }
        }

        if (book == null && !TextUtils.isEmpty(url)) {
            // The same cache file serves as the fast path and also receives the downloaded json
            // below, so a successful download is read from the cache on the next run.
            File jsonFile = BookRepository.getInstance().getUrlCacheFile(url);
            if (jsonFile.exists()) {
                Logger.i("BookInitTask", "read book json cache file:" + jsonFile);
                this.book = Utils.parseJsonFile(jsonFile, Book.class);
            }
            // Any network failure is only printed; book then stays null and the activity receives
            // null.
            if (this.book == null && Utils.isNetworkConnected(activity)) {
                Logger.i("BookInitTask", "request book json: " + url);
                // FORCE_NETWORK skips OkHttp's own HTTP cache; caching here is done only through
                // the file above.
                Request request = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(Utils.encodeString(url)).build();
                try (Response response = BookRepository.getInstance().getHttpClient().newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        // The book json is delivered zipped: save, unpack, then move book.json into the cache file
                        File zipFile = new File(jsonFile.getAbsolutePath() + "_zip");
                        InputStream inputStream = response.body().byteStream();
                        Utils.inputStreamToFile(inputStream, zipFile);
                        inputStream.close();

                        // The zip and the unpack directory sit beside the cache file: a cache file
                        // X yields X_zip and X_tmp.
                        File tmpDir = new File(jsonFile.getAbsolutePath() + "_tmp");
                        tmpDir.mkdirs();

                        Utils.unzip(zipFile, tmpDir, false);
                        Utils.renameFile(new File(tmpDir, "book.json"), jsonFile);

                        zipFile.delete();
                        this.book = Utils.parseJsonFile(jsonFile, Book.class);
                    }
                    if (response.body() != null) {
                        response.body().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Both the thumbnail download and its extraction run only while the network is connected;
        // when offline, nothing in this block runs.
        if (book != null && book.bookaudio != null && !TextUtils.isEmpty(book.bookaudio.thumb_url)) {
            if (Utils.isNetworkConnected(activity)) {
                File thumbFile = BookRepository.getInstance().getUrlCacheFile(book.bookaudio.thumb_url);
                if (!thumbFile.exists()) {
                    Logger.i("BookInitTask", "load thumbnail:" + book.bookaudio.thumb_url);
                    Request request = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(Utils.encodeString(book.bookaudio.thumb_url)).build();
                    try (Response response = BookRepository.getInstance().getHttpClient().newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            InputStream inputStream = response.body().byteStream();
                            Utils.inputStreamToFile(inputStream, thumbFile);
                            inputStream.close();
                        }
                        if (response.body() != null) {
                            response.body().close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Deleting the partial file makes the exists() check above retry the
                        // download on a later run.
                        thumbFile.delete();
                    }
                }
                File thumbsDir = BookRepository.getInstance().getThumbDir(bookId);
                if (!thumbsDir.exists()) {
                    thumbsDir.mkdirs();
                }

                // list() returns null when the path is not a readable directory. Extraction
                // happens only into a missing or empty directory, so an already unpacked set is
                // left alone.
                String[] thumbFileNames = thumbsDir.list();
                if (thumbFileNames == null || thumbFileNames.length == 0) {
                    try {
                        Logger.i("BookInitTask", "unzip thumbnail:" + thumbsDir);
                        Utils.unzip(thumbFile, thumbsDir, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The real output is the book and item fields, which onPostResult reads after this
        // returns.
        return null;
    }

    public static interface InitCallback {
        void initTaskDone(Book book, BookList.Item item);
    }

    /**
     * Written on the background thread in runInBackground and read on the main thread in
     * onPostResult.
     */
    private Book book;
    private BookList.Item item;

    /**
     * The activity must implement InitCallback, because onPostResult casts it; any other activity
     * is rejected here with IllegalArgumentException.
     */
    BookInitTask(AbsActivity activity) {
        super(activity);
        if (!(activity instanceof InitCallback)) {
            throw new IllegalArgumentException("Activity must implement BookInitTask.Callback");
        }
    }

    /**
     * Delivers only while the activity is neither finishing nor destroyed; book and item may both
     * be null.
     */
    @Override
    protected void onPostResult(AbsActivity activity, Void result) {
        if (activity != null && !activity.isFinishing()) {
            // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so on older devices delivery
            // depends on the isFinishing check alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !activity.isDestroyed()) {
                ((InitCallback) activity).initTaskDone(book, item);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ((InitCallback) activity).initTaskDone(book, item);
            }
        }
    }
}
