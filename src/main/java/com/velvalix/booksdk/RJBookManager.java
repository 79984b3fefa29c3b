/*
 * Public entry point of the SDK: init stores the context and platform key, sets up the speech
 * utility and hands the config to BookRepository, which the download, delete and storage calls
 * then go through. Account calls such as login, session check, logout and device listing or
 * removal post form maps through ParamRequestManager along with the session and user id saved in
 * default preferences. They parse errcode and errmsg from the JSON reply and report through
 * postSuccess or postFailure, turning transport and JSON errors into 9999. A successful session
 * check stores its reply as the authbook file in the cache folder. Opening a book or asking its
 * state reloads that file into authBooks and compares each book's expiry, in seconds, with the
 * clock. syncOrder sends the session id that a successful login saved.
 */
package com.velvalix.booksdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.iflytek.cloud.SpeechUtility;
import com.velvalix.booksdk.request.BookCatalogueLoader;
import com.velvalix.booksdk.request.BookListByGradeApi;
import com.velvalix.booksdk.request.OrderBooksApi;
import com.velvalix.booksdk.request.ParamRequestManager;
import com.velvalix.booksdk.bean.AuthBookList;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.tool.DeviceUuidFactory;
import com.velvalix.booksdk.tool.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RJBookManager {
  private static volatile RJBookManager instance;
  /**
   * Static, yet assigned through init on the instance, so it holds the key from the latest init
   * call.
   */
  private static String platformKey = "";
  private Context context;
  /**
   * Maps a book id to its authorization expiry as Unix seconds in text. It is filled from the
   * authbook cache file and is package-private.
   */
  HashMap<String, String> authBooks = new HashMap<>();

  public static RJBookManager getInstance() {
    if (instance == null) {
      synchronized (RJBookManager.class) {
        if (instance == null) {
          instance = new RJBookManager();
        }
      }
    }
    return instance;
  }

  /**
   * 初始化绘本SDK
   * @param context 上下文
   * @param platformKey 平台标识
   * @param bookSdkConfig appId, signKey, rootDir等设置
   */
  public void init(Context context, String platformKey, BookSdkConfig bookSdkConfig) {
    this.context = context;
    this.platformKey = platformKey;
    SpeechUtility.createUtility(this.context, "");
    BookRepository.getInstance().init(context, bookSdkConfig);
  }

  /**
   * 打开绘本，根据有无权限决定是否为试读模式
   */
  public int openBook(Context context, BookList.Item book, boolean useDemo, boolean showThumbnail) {
    // The page saved for this book, 0 if none, becomes the page recorded when the book opens with
    // full access.
    int lastRead = PreferenceUtil.getLastRead(context, book.bookid);
    return openBook(context, book, useDemo, showThumbnail, lastRead);
  }

  /**
   * 打开绘本，根据有无权限决定是否为试读模式
   */
  public int openBook(Context context, BookList.Item book, boolean useDemo, boolean showThumbnail,
      int lastRead) {
    return openBookInternal(context, book, useDemo, showThumbnail, lastRead);
  }

  /**
   * 获取绘本状态
   */
  public int getBookState(Context context, String bookId) {
    return getBookStateInternal(context, bookId);
  }

  /**
   * 下载绘本
   */
  public void downloadBook(BookList.Item book) {
    BookRepository.getInstance().startDownload(book.bookid, book.downloadurl, book.bookname);
  }

  /**
   * 取消下载绘本
   */
  public void stopDownload(BookList.Item book) {
    BookRepository.getInstance().cancelDownload(book.bookid);
  }

  /**
   * 删除已下载的绘本
   */
  public boolean deleteBook(BookList.Item book) {
    return BookRepository.getInstance().deleteBook(book.bookid);
  }

  /**
   * Syncing runs the session check, which on success rewrites the authbook file.
   */
  public void syncOrder(Context context, ReqCallBack callback) {
    checkSession(context, callback);
  }

  public long getCacheDirSize(Context context) {
    File dir = context.getCacheDir();
    return FileUtil.getDirSize(dir);
  }

  /**
   * Deletes the whole app cache folder, which also holds the authbook file with the
   * authorizations.
   */
  public boolean deleteCacheDir(Context context) {
    File dir = context.getCacheDir();
    return dir != null && dir.isDirectory() && FileUtil.deleteDir(dir);
  }

  // 设置主题颜色
  public void setThemeColor(Context context, String rgb) {
    // The rgb text is stored as given under left_bottom_color in default preferences.
    PreferenceUtil.setSharePref(context, "left_bottom_color", rgb);
  }

  public void login(Context context, String userId, ReqCallBack callback) {
    loginPlatform(context, userId, callback);
  }

  public void getMyBookList(Context context, ReqCallBack callback) {
    OrderBooksApi.fetchMyOrderBooks(context, callback);
  }

  public void getAllBookList(Context context, ReqCallBack callback) {
    BookListByGradeApi.fetchBookListByGrade(context, platformKey, callback);
  }

  public void getMyBookCatalog(Context context, BookList.Item book, ReqCallBack callback) {
    BookCatalogueLoader.getInstance(context).loadBook(context, book, callback);
  }

  /**
   * Loading only adds or overwrites entries, so ids that are no longer in the file stay in the
   * map.
   */
  private void refreshAuthBooks(Context context) {
    loadAuthBooks(context);
  }

  /**
   * Local-only logout: clears the in-memory authorizations and returns the result of
   * FileUtil.deleteDir on the authbook file, without contacting the server or clearing the saved
   * session.
   */
  public boolean logout(Context mContext) {
    File dir = mContext.getCacheDir();
    File file = new File(dir, "authbook");
    if (authBooks != null) {
      authBooks.clear();
    }
    return FileUtil.deleteDir(file);
  }

  /**
   * Server logout. Local authorizations are dropped only when the server answers errcode 0.
   */
  public void logout(Context context, ReqCallBack callback) {
    logoutPlatform(context, callback);
  }

  public void getDeviceList(Context context, ReqCallBack callback) {
    HashMap<String, String> map = new HashMap<>();
    String sessionid = PreferenceUtil.getSharePref(context, "SESSION_ID", "");
    String userId = PreferenceUtil.getSharePref(context, "USER_ID", "");
    map.put("plantform_key", platformKey);
    map.put("session_id", sessionid);
    map.put("user_id", userId);
    // Any transport failure or JSON error is reported as 9999 with an empty message, dropping the
    // original details. A reply without errcode or errmsg throws JSONException and ends the same
    // way.
    ParamRequestManager.getInstance(context).requestWithParams("/auth/plantform_dev_list", map,
        new ReqCallBack() {
          @Override
          public void onReqSuccess(Object paramObject) {
            try {
              String result = (String) paramObject;
              JSONObject jo = new JSONObject(result);
              String errcode = jo.getString("errcode");
              String errmsg = jo.getString("errmsg");
              if (Integer.parseInt(errcode) == 0) {
                ParamRequestManager.getInstance(context).postSuccess(result, callback);
              } else {
                ParamRequestManager.getInstance(context)
                    .postFailure(Integer.parseInt(errcode), errmsg, callback);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
            }
          }

          @Override
          public void onReqFailed(int errorCode, String errorMsg) {
            ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
          }
        });
  }

  public void removeDevice(Context context, List<String> removeId, ReqCallBack callback) {
    HashMap<String, String> map = new HashMap<>();
    String sessionid = PreferenceUtil.getSharePref(context, "SESSION_ID", "");
    String userId = PreferenceUtil.getSharePref(context, "USER_ID", "");
    map.put("plantform_key", platformKey);
    map.put("session_id", sessionid);
    map.put("user_id", userId);
    // Ids are joined with commas, so [a, b] becomes "a,b" once the trailing comma is removed, and
    // an empty list sends an empty dev_ids. With a null list no request is sent and the callback
    // is never called.
    StringBuffer sb = new StringBuffer();
    if (removeId != null) {
      for (int i = 0; i < removeId.size(); i++) {
        sb.append(removeId.get(i) + ",");
      }
      String resultId = sb.toString();
      // strip the trailing comma
      map.put("dev_ids",
          resultId.isEmpty() ? resultId : resultId.substring(0, resultId.length() - 1));
      ParamRequestManager.getInstance(context).requestWithParams("/auth/plantform_remove_dev", map,
          new ReqCallBack() {
            @Override
            public void onReqSuccess(Object paramObject) {
              try {
                String result = (String) paramObject;
                JSONObject jo = new JSONObject(result);
                String errcode = jo.getString("errcode");
                String errmsg = jo.getString("errmsg");
                if (Integer.parseInt(errcode) == 0) {
                  ParamRequestManager.getInstance(context).postSuccess(result, callback);
                } else {
                  ParamRequestManager.getInstance(context)
                      .postFailure(Integer.parseInt(errcode), errmsg, callback);
                }
              } catch (JSONException e) {
                e.printStackTrace();
                ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
              }
            }

            @Override
            public void onReqFailed(int errorCode, String errorMsg) {
              ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
            }
          });
    }
  }

  /**
   * Reports download and storage state from BookRepository.getDownloadState, unlike
   * getBookState(Context, String), which reports authorization.
   */
  public int getBookState(BookList.Item book) {
    return BookRepository.getInstance().getDownloadState(book.bookid);
  }

  /**
   * On errcode 0 the reply's book field is decoded with Gson into a BookList.Item and passed to
   * postSuccess as that object rather than as text.
   */
  public void getBookItemById(Context context, final String bookid, ReqCallBack callback) {
    HashMap<String, String> map = new HashMap<>();
    map.put("book_id", bookid);
    ParamRequestManager.getInstance(context).requestWithParams("/api/extend/bookInfo", map,
        new ReqCallBack() {
          @Override
          public void onReqSuccess(Object paramObject) {
            try {
              String result = (String) paramObject;
              Gson gson = new Gson();
              JSONObject jsonObject = new JSONObject(result);
              int errcode = jsonObject.getInt("errcode");
              String errmsg = jsonObject.getString("errmsg");
              if (errcode == 0) {
                BookList.Item item = gson.fromJson(jsonObject.getString("book"), BookList.Item.class);
                ParamRequestManager.getInstance(context).postSuccess(item, callback);
              } else {
                ParamRequestManager.getInstance(context).postFailure(errcode, errmsg, callback);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
            }
          }

          @Override
          public void onReqFailed(int errorCode, String errorMsg) {
            ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
          }
        });
  }

  /**
   * The device id comes from DeviceUuidFactory and the name from Build.MODEL. On errcode 0 the
   * returned sessionid and the user id are saved to default preferences for the later session,
   * device and logout calls. The callback gets a JSON string holding only errcode and errmsg.
   */
  private void loginPlatform(final Context context, final String userId, final ReqCallBack callback) {
    String dev_id = new DeviceUuidFactory(context).getDeviceUuid().toString();
    String dev_name = Build.MODEL;
    HashMap<String, String> map = new HashMap<>();
    map.put("plantform_key", platformKey);
    map.put("user_id", userId);
    map.put("dev_id", dev_id);
    map.put("dev_name", dev_name);
    ParamRequestManager.getInstance(context).requestWithParams("/auth/plantform_login", map,
        new ReqCallBack() {
          @Override
          public void onReqSuccess(Object paramObject) {
            try {
              String result = (String) paramObject;
              JSONObject jo = new JSONObject(result);
              String errcode = jo.getString("errcode");
              String errmsg = jo.getString("errmsg");
              HashMap<String, String> errmap = new HashMap<>();
              errmap.put("errcode", errcode);
              errmap.put("errmsg", errmsg);
              String errstr = new JSONObject(errmap).toString();
              if (Integer.parseInt(errcode) == 0) {
                String newsessionId = jo.getString("sessionid");
                PreferenceUtil.setSharePref(context, "SESSION_ID", newsessionId);
                PreferenceUtil.setSharePref(context, "USER_ID", userId);
                ParamRequestManager.getInstance(context).postSuccess(errstr, callback);
              } else {
                ParamRequestManager.getInstance(context)
                    .postFailure(Integer.parseInt(errcode), errmsg, callback);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
            }
          }

          @Override
          public void onReqFailed(int errorCode, String errorMsg) {
            ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
          }
        });
  }

  /**
   * Returns 1 when the book is authorized and unexpired; the last-read page is then saved and the
   * full book is opened. Returns 2 when the book is authorized but expired, and 0 when it is
   * unauthorized or useDemo is true; all non-full cases open in experience mode. Example: with
   * expiry 1000, a current time of 999 gives 1, while 1000 gives 2 because the comparison is
   * strict.
   */
  private int openBookInternal(final Context context, BookList.Item book, boolean useDemo,
      boolean showThumbnail, int lastRead) {

    int action = 0;
    if (useDemo) {
      BookRepository.getInstance()
          .startReadActivity(context, null, book, useDemo, true, false, showThumbnail);
    } else {
      refreshAuthBooks(context);
      String timestamp = authBooks.get(book.bookid);
      long current = System.currentTimeMillis() / 1000;
      // A key with an empty value gets deadline 0 and so counts as expired. A non-numeric value
      // throws NumberFormatException.
      long deadline = !TextUtils.isEmpty(timestamp) ? Long.parseLong(timestamp) : 0;
      if (authBooks.containsKey(book.bookid)) {
        if (current < deadline) {
          action = 1;
          // set last read page count
          PreferenceUtil.saveLastRead(context, book.bookid, lastRead);
          // 有权限, 全本, 也可以直读
          BookRepository.getInstance()
              .startReadActivity(context, null, book, false, true, false, showThumbnail);
        } else {
          action = 2;
          // 权限过期，只可试读
          BookRepository.getInstance()
              .startReadActivity(context, null, book, true, true, false, showThumbnail);
        }
      } else {
        // 未授权，只可试读
        BookRepository.getInstance()
            .startReadActivity(context, null, book, true, true, false, showThumbnail);
      }
    }
    return action;
  }

  /**
   * Runs the same authorization check as openBookInternal without opening anything. It returns 0
   * for an empty id or no authorization, 1 for unexpired and 2 for expired.
   */
  private int getBookStateInternal(final Context context, String bookId) {
    int status = 0;
    if (TextUtils.isEmpty(bookId)) {
      status = 0;
    } else {
      refreshAuthBooks(context);
      String timestamp = authBooks.get(bookId);
      long current = System.currentTimeMillis() / 1000;
      long deadline = !TextUtils.isEmpty(timestamp) ? Long.parseLong(timestamp) : 0;
      if (authBooks.containsKey(bookId)) {
        if (current < deadline) {
          status = 1;
        } else {
          status = 2;
        }
      }
    }
    return status;
  }

  /**
   * On errcode 0 the full reply is written to the authbook file and the map is cleared, so the
   * next refreshAuthBooks rebuilds it from the new file. The callback gets only errcode and errmsg
   * as JSON. A failed file write is reported as 9999.
   */
  private void checkSession(final Context context, final ReqCallBack callback) {
    HashMap<String, String> map = new HashMap<>();
    String sessionid = PreferenceUtil.getSharePref(context, "SESSION_ID", "");
    String userId = PreferenceUtil.getSharePref(context, "USER_ID", "");
    map.put("plantform_key", platformKey);
    map.put("session_id", sessionid);
    map.put("user_id", userId);
    ParamRequestManager.getInstance(context).requestWithParams("/auth/plantform_check", map,
        new ReqCallBack() {
          @Override
          public void onReqSuccess(Object paramObject) {
            try {
              String result = (String) paramObject;
              JSONObject jo = new JSONObject(result);
              String errcode = jo.getString("errcode");
              String errmsg = jo.getString("errmsg");
              HashMap<String, String> errmap = new HashMap<>();
              errmap.put("errcode", errcode);
              errmap.put("errmsg", errmsg);
              String errstr = new JSONObject(errmap).toString();
              if (Integer.parseInt(errcode) == 0) {
                File dir = context.getCacheDir();
                FileUtil.StringToFile(result, new File(dir, "authbook"), "utf-8");
                authBooks.clear();
                ParamRequestManager.getInstance(context).postSuccess(errstr, callback);
              } else {
                ParamRequestManager.getInstance(context)
                    .postFailure(Integer.parseInt(errcode), errmsg, callback);
              }
            } catch (IOException e) {
              e.printStackTrace();
              ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
            } catch (JSONException e) {
              e.printStackTrace();
              ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
            }
          }

          @Override
          public void onReqFailed(int errorCode, String errorMsg) {
            ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
          }
        });
  }

  /**
   * The file's books list maps each bookid to its powertime. When the file is missing or
   * unreadable, the IOException is printed and the map is left as it was.
   */
  private void loadAuthBooks(Context mContext) {
    try {
      File dir = mContext.getCacheDir();
      String jsonString = FileUtil.fileToString(new File(dir, "authbook"), "utf-8");
      AuthBookList authBookList = FileUtil.parseJsonString(jsonString, AuthBookList.class);
      List<AuthBookList.BooksItem> list = authBookList.books;
      if (list != null) {
        for (AuthBookList.BooksItem item : list) {
          authBooks.put(item.bookid, item.powertime);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends the stored session and user id. The saved preferences are left in place even when the
   * server confirms the logout.
   */
  private void logoutPlatform(final Context context, final ReqCallBack callback) {
    HashMap<String, String> map = new HashMap<>();
    String sessionid = PreferenceUtil.getSharePref(context, "SESSION_ID", "");
    String userId = PreferenceUtil.getSharePref(context, "USER_ID", "");
    map.put("plantform_key", platformKey);
    map.put("session_id", sessionid);
    map.put("user_id", userId);
    ParamRequestManager.getInstance(context).requestWithParams("/auth/plantform_logout", map,
        new ReqCallBack() {
          @Override
          public void onReqSuccess(Object paramObject) {
            try {
              String result = (String) paramObject;
              JSONObject jo = new JSONObject(result);
              String errcode = jo.getString("errcode");
              String errmsg = jo.getString("errmsg");
              if (Integer.parseInt(errcode) == 0) {
                File dir = context.getCacheDir();
                File file = new File(dir, "authbook");
                if (authBooks != null) {
                  authBooks.clear();
                }
                FileUtil.deleteDir(file);
                ParamRequestManager.getInstance(context).postSuccess(result, callback);
              } else {
                ParamRequestManager.getInstance(context)
                    .postFailure(Integer.parseInt(errcode), errmsg, callback);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
            }
          }

          @Override
          public void onReqFailed(int errorCode, String errorMsg) {
            ParamRequestManager.getInstance(context).postFailure(9999, "", callback);
          }
        });
  }
}
