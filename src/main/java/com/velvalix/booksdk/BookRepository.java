/*
 * Central singleton for book storage and fetching: init copies settings from a BookSdkConfig and
 * builds the shared OkHttp client, after which the path helpers map each book id to a folder under
 * the books root (or, for the demo id, under the cache root) and to MD5-named files inside it.
 * Downloads go through DownloadManager, which writes to the book's "all" file, and
 * unzipDownloadedBook later expands that archive beside itself and deletes it. getDownloadState
 * combines DownloadManager's record with what is on disk. getBookItem serves a cached server
 * response first and replaces it with a fresh one when the network is up. The root folders, client
 * and context are only set by init, so it has to run before the path and network methods.
 */
package com.velvalix.booksdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.downloader.DownloadInfo;
import com.velvalix.booksdk.downloader.DownloadManager;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.tool.Logger;
import com.velvalix.booksdk.tool.Utils;
import com.velvalix.booksdk.ui.ClickReadActivity;
import com.velvalix.booksdk.ui.Md5Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BookRepository {
  /**
   * Volatile so that the double-checked lazy creation in getInstance hands other threads a fully
   * built object.
   */
  private static volatile BookRepository instance;
  private Context context;
  private String signKey;
  private String appId;
  /**
   * Default server root, kept when the config's baseUrl is empty.
   */
  private String baseUrl = "http://bookserver.example";
  private OkHttpClient httpClient;
  private String token;
  private File bookRootDir;
  private File cacheRootDir;

  private BookRepository() {}

  public static BookRepository getInstance() {
    if (instance == null) {
      synchronized (BookRepository.class) {
        if (instance == null) {
          instance = new BookRepository();
        }
      }
    }
    return instance;
  }

  /**
   * Each config value replaces the current one only when it is non-empty or non-null, so a later
   * call with partial config keeps the earlier values. The HTTP client, however, is rebuilt and
   * the context replaced on every call.
   */
  public void init(Context context, BookSdkConfig config) {
    if (!TextUtils.isEmpty(config.appId)) this.appId = config.appId;
    if (!TextUtils.isEmpty(config.signKey)) this.signKey = config.signKey;
    if (!TextUtils.isEmpty(config.baseUrl)) this.baseUrl = config.baseUrl;
    if (config.bookRootDir != null) this.bookRootDir = config.bookRootDir;
    if (config.cacheRootDir != null) this.cacheRootDir = config.cacheRootDir;
    this.httpClient = NetUtils.getOkHttpClient(context);
    if (!TextUtils.isEmpty(config.token)) this.token = config.token;
    this.context = context;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public String getToken() {
    return token;
  }

  private File getBooksDir() {
    File dir = new File(bookRootDir, "books");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  public File getBookCacheDir() {
    File dir = new File(cacheRootDir, "book_cache");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * The cache file is named by the MD5 of the whole URL, so URLs differing only in one query
   * parameter get separate files, and the name is usable as a file name whatever characters the
   * URL holds.
   */
  public File getUrlCacheFile(String url) {
    String name = Md5Utils.md5(url);
    File dir = getBookCacheDir();
    return new File(dir, name);
  }

  public File getThumbDir(String bookId) {
    File baseDir = getBookCacheDir();
    // resolveInside throws IllegalArgumentException for a bookId that would leave the cache
    // folder, for example one containing "..".
    File dir = resolveInside(baseDir, bookId + File.separator + "thumb");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  public File getThumbFile(String bookId, String url) {
    File dir = getThumbDir(bookId);
    return new File(dir, url);
  }

  public OkHttpClient getHttpClient() {
    return httpClient;
  }

  /**
   * Builds a new client from NetUtils' builder on each call instead of returning the shared one,
   * using the context saved by init.
   */
  public OkHttpClient newHttpClientBuilder() {
    OkHttpClient client = NetUtils.getOkHttpBuilder(context).build();
    return client;
  }

  /**
   * Makes sure the demo book's archive is present and unpacked in its cache folder, then parses
   * the bundled asset JSON into a book item. Any exception along the way is printed and yields
   * null.
   */
  public BookList.Item loadDemoBook(Context context) {
    BookList.Item book = null;
    try {
      File zip = getAllFile("");
      // The copy and unzip happen only while the archive file is absent; once it exists, later
      // calls go straight to reading the JSON.
      if (!zip.exists()) {
        InputStream is1 = context.getAssets().open("");
        try {
          Utils.inputStreamToFile(is1, zip);
          Utils.unzip(zip, zip.getParentFile(), true);
        } finally {
          is1.close();
        }
      }

      InputStream is2 = context.getAssets().open("");
      String json;
      try {
        json = Utils.inputStreamToString(is2, "utf-8");
      } finally {
        is2.close();
      }
      book = Utils.parseJsonString(json, BookList.Item.class);
    } catch (Exception e) {
      e.printStackTrace();
      book = null;
    }
    return book;
  }

  /**
   * Maps a book id to its storage folder and creates the folder if needed. The demo id goes under
   * the cache root's demo_book folder and every other id directly under the books folder. Both go
   * through resolveInside, so an id whose path segments leave the base throws
   * IllegalArgumentException.
   */
  private File getBookRootDir(String bookId) {
    File bookDir = null;
    if (bookId.equals("")) {
      File cacheDir = getBookCacheDir();
      bookDir = resolveInside(cacheDir, "demo_book" + "/" + bookId);
      if (!bookDir.exists()) {
        bookDir.mkdirs();
      }
    } else {
      File dir = getBooksDir();
      bookDir = resolveInside(dir, bookId);
      if (!bookDir.exists()) {
        bookDir.mkdirs();
      }
    }
    return bookDir;
  }

  /**
   * Canonical paths resolve "..", "." and symlinks before the comparison. Appending the separator
   * makes a sibling such as books2 fail the prefix test against books, and a child that resolves
   * to the base itself fails too, since its path has no trailing separator. An IOException from
   * canonicalization is rethrown as IllegalArgumentException.
   */
  private static File resolveInside(File base, String child) {
    File file = new File(base, child);
    try {
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      if (!filePath.startsWith(basePath + File.separator)) {
        throw new IllegalArgumentException("Invalid book id: " + child);
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid book id: " + child, e);
    }
    return file;
  }

  /**
   * Expands the downloaded archive into the book folder and deletes the archive only if unzip
   * throws nothing. The demo id is skipped here because loadDemoBook handles its archive.
   */
  public void unzipDownloadedBook(String bookId) {
    if (!bookId.equals("")) {
      File zipFile = getAllFile(bookId);
      if (zipFile != null && zipFile.exists()) {
        try {
          Logger.w("unzip book download file: " + bookId);
          Utils.unzip(zipFile, zipFile.getParentFile(), true);
          zipFile.delete();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * The book item goes into the intent as an extra, so BookList.Item has to be Serializable or
   * Parcelable for putExtra to accept it.
   */
  public void startReadActivity(Context context, String bookId, BookList.Item book,
      boolean experienceMode, boolean eval, boolean showFeedback, boolean showThumbnail) {
    Intent intent = new Intent(context, ClickReadActivity.class);
    intent.putExtra("book", book);
    intent.putExtra("book_id", bookId);
    intent.putExtra("show_feedback", showFeedback);
    intent.putExtra("experience_mode", experienceMode);
    intent.putExtra("eval", eval);
    intent.putExtra("show_thumbnail", showThumbnail);
    context.startActivity(intent);
  }

  public void cancelDownload(String bookId) {
    DownloadManager.getInstance().cancelDownload(bookId);
  }

  public void startDownload(String bookId, String downloadUrl, String title) {
    // The download target is the book's all file, the same file that unzipDownloadedBook later
    // looks for.
    File location = getAllFile(bookId);
    DownloadManager.getInstance()
        .startDownload(downloadUrl, bookId, title, location.getAbsolutePath());
  }

  /**
   * Removes the DownloadManager record first, so getDownloadState no longer sees a download, then
   * clears the folder's contents.
   */
  public boolean deleteBook(String bookId) {
    DownloadManager.getInstance().removeDownload(bookId);
    return deleteBookDir(bookId);
  }

  private boolean deleteBookDir(String bookId) {
    File dir = getBookRootDir(bookId);
    // deleteSelf false keeps the book folder itself; only its contents are removed.
    return deleteRecursive(dir, false);
  }

  /**
   * Depth-first delete that returns false at the first child it cannot remove, leaving later
   * siblings in place. Entries named all.tmp are skipped at every level, so a subfolder holding
   * one fails its own delete. For a folder with deleteSelf false the result is true once every
   * listed child is gone, and also when listFiles returns null.
   */
  private boolean deleteRecursive(File file, boolean deleteSelf) {
    boolean success = false;
    if (file.isDirectory()) {
      // keep partially downloaded files
      File[] children = file.listFiles(new FileFilter() {
        @Override public boolean accept(File pathname) {
          return !pathname.getName().equals("all.tmp");
        }
      });
      if (children != null) {
        for (File child : children) {
          success = deleteRecursive(child, true);
          if (!success) {
            return false;
          }
        }
      }
      if (!deleteSelf) {
        return true;
      }
    }
    success = file.delete();
    return success;
  }

  /**
   * Package-private path of the downloaded archive inside the book folder, named all.
   */
  File getAllFile(String bookId) {
    File bookDir = getBookRootDir(bookId);
    return new File(bookDir, "all");
  }

  public File getBookJsonFile(String bookId) {
    File bookDir = getBookRootDir(bookId);
    // Files inside a book folder are stored under the MD5 of their logical name, so every lookup
    // hashes the name the same way.
    return new File(bookDir, Md5Utils.md5("book.json"));
  }

  public File getTitleImageFile(String bookId) {
    File bookDir = getBookRootDir(bookId);
    return new File(bookDir, Md5Utils.md5("title.jpg"));
  }

  public File getBookResourceFile(String bookId, String name) {
    // The leading separator does not change the result, since new File(parent, child) resolves the
    // child under the parent.
    String path = File.separator + Md5Utils.md5(name);
    File bookDir = getBookRootDir(bookId);
    return new File(bookDir, path);
  }

  /**
   * With md5 true it first tries the hashed name with a leading separator and returns that file if
   * it exists. Otherwise, and whenever md5 is false, it returns the hashed-name file whether or
   * not that file exists.
   */
  public File getResourceFile(String bookId, String name, boolean md5) {
    File bookDir = getBookRootDir(bookId);
    if (md5) {
      String path = File.separator + Md5Utils.md5(name);
      File file = new File(bookDir, path);
      if (file.exists()) {
        return file;
      }
    }
    String path = Md5Utils.md5(name);
    File file = new File(bookDir, path);
    return file;
  }

  /**
   * Returns 1 while DownloadManager reports state 1 or 2 and 3 when it reports 3. Otherwise it
   * returns 2 if the book folder holds content and 0 if not. For example, a book with no manager
   * record but an unpacked folder gives 2.
   */
  public int getDownloadState(String bookId) {
    int state = 0;
    DownloadInfo downloadInfo = getDownloadInfo(bookId);
    if (downloadInfo != null) {
      if (downloadInfo.state == 1
          || downloadInfo.state == 2) {
        return 1;
      } else if (downloadInfo.state == 3) {
        return 3;
      }
    }
    if (hasBookContent(bookId)) {
      state = 2;
    }
    return state;
  }

  public DownloadInfo getDownloadInfo(String bookId) {
    return DownloadManager.getInstance().getDownloadInfo(bookId);
  }

  /**
   * Any entry other than all.tmp or all_download counts as content, so a folder holding only the
   * not-yet-unzipped all archive already counts. This call also creates the folder through
   * getBookRootDir.
   */
  public boolean hasBookContent(String bookId) {
    File bookDir = getBookRootDir(bookId);
    if (bookDir.exists() && bookDir.isDirectory()) {
      File[] children = bookDir.listFiles(new FileFilter() {
        @Override public boolean accept(File pathname) {
          return !pathname.getName().equals("all.tmp")
              && !pathname.getName().equals("all_download");
        }
      });
      return children != null && children.length > 0;
    }
    return false;
  }

  /**
   * Reads the whole hashed time.txt file as text. Returns null when the file is missing or reading
   * fails.
   */
  public String getBookTimeText(String bookId) {
    String timeText = null;
    File bookDir = getBookRootDir(bookId);
    File timeFile = new File(bookDir, Md5Utils.md5("time.txt"));
    if (timeFile.exists()) {
      try {
        InputStream is = new FileInputStream(timeFile);
        timeText = Utils.inputStreamToString(is, "utf-8");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return timeText;
  }

  /**
   * Returns 0 when there is no time file; otherwise it returns whatever Utils.parseTimeString
   * gives for the file's text.
   */
  public long getBookTime(String bookId) {
    long time = 0;
    String timeString = getBookTimeText(bookId);
    if (timeString != null) {
      time = Utils.parseTimeString(timeString);
    }
    return time;
  }

  /**
   * For non-demo ids it builds a signed URL whose sign is the MD5 of
   * "appid=<appId>&bookid=<bookId>" followed directly by signKey. The cached response for that URL
   * is parsed first, so a book can be returned while offline. When online, a successful non-empty
   * response replaces both the result and the cache file. Only the first section of the first
   * grade of the first list entry is used, and an exception leaves the cached result in place.
   */
  public BookList.Item getBookItem(Context context, String bookId) {
    BookList.Item book = null;
    if (bookId.equals("")) {
      book = loadDemoBook(context);
    } else {
      String sign = Md5Utils.md5("appid=" + appId + "&bookid=" + bookId + signKey);
      String url = baseUrl + "/api/app/bookurl?bookid=" + bookId + "&appid=" + appId + "&sign=" + sign;
      File cacheFile = getUrlCacheFile(url);
      if (cacheFile.exists()) {
        BookList booklist = Utils.parseJsonFile(cacheFile, BookList.class);
        if (booklist != null && booklist.booklist != null && !booklist.booklist.isEmpty()) {
          book = booklist.booklist.get(0).grade.get(0).section.get(0);
        }
      }
      if (Utils.isNetworkConnected(context)) {
        Request request = new Request.Builder().url(Utils.encodeString(url)).build();
        try {
          Response response = httpClient.newCall(request).execute();
          if (response.isSuccessful()) {
            String bookString = response.body().string();
            BookList booklist = Utils.parseJsonString(bookString, BookList.class);
            if (booklist != null && booklist.booklist != null && !booklist.booklist.isEmpty()) {
              book = booklist.booklist.get(0).grade.get(0).section.get(0);
              Utils.StringToFile(bookString, cacheFile, "utf-8");
            }
          }
          // Closing the body releases the connection back to OkHttp, and it runs for unsuccessful
          // responses as well.
          if (response.body() != null) {
            response.body().close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return book;
  }
}
