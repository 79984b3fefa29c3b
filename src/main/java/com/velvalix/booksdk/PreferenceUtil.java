/*
 * Static wrappers over SharedPreferences. Last-read pages live in a private file named
 * book_last_read, keyed by book id, and every other setting goes to the app's default preferences,
 * read with a caller-supplied default.
 */
package com.velvalix.booksdk;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtil {

  /**
   * Returns 0 when no page has been saved for the book.
   */
  public static int getLastRead(Context context, String bookId) {
    return context.getSharedPreferences("book_last_read", Context.MODE_PRIVATE).getInt(bookId, 0);
  }

  /**
   * apply makes the value visible in memory at once but writes it to disk in the background.
   */
  public static void saveLastRead(Context context, String bookId, int page) {
    context.getSharedPreferences("book_last_read", Context.MODE_PRIVATE)
        .edit()
        .putInt(bookId, page)
        .apply();
  }

  public static boolean getSharePref(Context act, String key, boolean defValue) {
    return PreferenceManager.getDefaultSharedPreferences(act).getBoolean(key, defValue);
  }

  public static String getSharePref(Context act, String key, String defValue) {
    return PreferenceManager.getDefaultSharedPreferences(act).getString(key, defValue);
  }

  public static int getSharePref(Context act, String key, int defValue) {
    return PreferenceManager.getDefaultSharedPreferences(act).getInt(key, defValue);
  }

  public static long getSharePref(Context act, String key, long defValue) {
    return PreferenceManager.getDefaultSharedPreferences(act).getLong(key, defValue);
  }

  public static void setSharePref(Context act, String key, boolean value) {
    PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean(key, value).apply();
  }

  public static void setSharePref(Context act, String key, int value) {
    PreferenceManager.getDefaultSharedPreferences(act).edit().putInt(key, value).apply();
  }

  public static void setSharePref(Context act, String key, long value) {
    PreferenceManager.getDefaultSharedPreferences(act).edit().putLong(key, value).apply();
  }

  public static void setSharePref(Context act, String key, String value) {
    PreferenceManager.getDefaultSharedPreferences(act).edit().putString(key, value).apply();
  }

  /**
   * With commit true the write is synchronous, and the result says whether it reached disk.
   * Otherwise it falls back to apply and reports true without knowing how the write ends.
   */
  public static boolean setSharePref(Context act, String key, String value, boolean commit) {
    boolean isSuccess = false;
    if (commit) {
      isSuccess = PreferenceManager.getDefaultSharedPreferences(act).edit().putString(key, value)
          .commit();
    } else {
      setSharePref(act, key, value);
      isSuccess = true;
    }
    return isSuccess;
  }
}
