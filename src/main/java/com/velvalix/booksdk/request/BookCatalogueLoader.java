/*
 * Loads a book's catalogue for a BookList item and posts its bookaudio.bookitem to the callback.
 * It tries three sources in order: the book.json of a downloaded copy, then a cache file keyed by
 * the catalogue URL, then a network fetch. The fetch saves a zip, unpacks it into a temp folder
 * and moves its book.json into the cache file. Each later source is tried only while the field
 * book is still null. That field is reset at the start of each call and lives on the shared
 * singleton.
 */
package com.velvalix.booksdk.request;

import android.content.Context;
import android.text.TextUtils;

import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.bean.Book;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.tool.Logger;
import com.velvalix.booksdk.tool.Utils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BookCatalogueLoader extends BaseRequest {

    private static volatile BookCatalogueLoader instance;
    private Book book;

    /**
     * The first caller's context creates the instance and its main-thread handler; contexts passed
     * on later calls are ignored here.
     */
    public static BookCatalogueLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (BookCatalogueLoader.class) {
                if (instance == null) {
                    instance = new BookCatalogueLoader(context);
                }
            }
        }
        return instance;
    }

    private BookCatalogueLoader(Context context) {
        super(context);
    }

    public void loadBook(final Context context, BookList.Item item, final ReqCallBack callback) {

        final String bookid = item.bookid;
        final String catalogueurl = item.catalogueurl;

        book = null;

        BookRepository.getInstance().unzipDownloadedBook(bookid);

        //先读取下载的book.json
        File jsonFile = BookRepository.getInstance().getBookJsonFile(bookid);
        if(jsonFile != null) {
            if(jsonFile.exists()) {
                Logger.i("read download book json file");
                book = Utils.parseJsonFile(jsonFile, Book.class);
                if(book != null) {
                    // If parsing returns null, the method falls through to the cache and network
                    // sources.
                    postSuccess(book.bookaudio.bookitem, callback);
                }
            }
        }

        //cache book.json
        if(book == null) {
            //没有下载过, 再读取缓存的book.json
            if(!TextUtils.isEmpty(catalogueurl)) {
                // With an empty catalogueurl, neither the cache nor the network is tried and
                // nothing is posted to the callback.
                final File bookCacheFile = BookRepository.getInstance().getUrlCacheFile(catalogueurl);
                if(bookCacheFile.exists()) {
                    Logger.i("read book json cache file:" + bookCacheFile);
                    book = Utils.parseJsonFile(bookCacheFile, Book.class);
                    if(book != null) {
                        postSuccess(book.bookaudio.bookitem, callback);
                    }
                }
                // If isNetworkConnected returns false here, the method returns without posting any
                // callback.
                if(book == null) {
                    //缓存不存在, 执行网络请求
                    //请求下载book.json
                    if (Utils.isNetworkConnected(context)) {
                        Logger.i("request book json: " + catalogueurl);
                        Request request = new Request.Builder()
                                .cacheControl(CacheControl.FORCE_NETWORK)
                                .url(Utils.encodeString(catalogueurl))
                                .build();
                        OkHttpClient httpClient = BookRepository.getInstance().getHttpClient();
                                httpClient.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Only failures of the call itself reach onFailure. Errors while
                                // saving, unpacking or parsing fail in onResponse the same way.
                                postFailure(9999, "网络请求失败", callback);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                try {
                                    //把下载完成的zip文件保存临时文件, 之后要删除
                                    File zipTmpFile = new File(bookCacheFile.getAbsolutePath() + "_zip");
                                    // For a cache file X, the zip goes to X_zip and is unpacked
                                    // into the folder X_tmp. The HTTP status is not checked before
                                    // the body is saved.
                                    InputStream inputStream = response.body().byteStream();
                                    Utils.inputStreamToFile(inputStream, zipTmpFile);

                                    inputStream.close();

                                    File tmpDir = new File(bookCacheFile.getAbsolutePath() + "_tmp");
                                    tmpDir.mkdirs();
                                    Utils.unzip(zipTmpFile, tmpDir, false);

                                    File source = new File(tmpDir, "book.json");
                                    File target = bookCacheFile;
                                    // Moving book.json onto the cache path means the next call for
                                    // this URL is served by the cache branch above.
                                    Utils.renameFile(source, target);

                                    //删除zip文件
                                    zipTmpFile.delete();

                                    // A null parse result, or a book without bookaudio, makes the
                                    // field access throw; the catch below turns that into the
                                    // failure callback.
                                    Book loaded = Utils.parseJsonFile(target, Book.class);
                                    postSuccess(loaded.bookaudio.bookitem, callback);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    response.close();
                                    postFailure(9999, "网络请求失败", callback);
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
