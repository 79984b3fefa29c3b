/*
 * Static helpers that share nothing but two constants. The stream and file writers make any
 * missing parent folders and replace what is already at the target. The json readers turn any read
 * or parse failure into null. Unzip, the url encoder and the time helpers serve the SDK's
 * downloads and screens, while the network checks and the size helpers each need a live Context.
 */
package com.velvalix.booksdk.tool;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.velvalix.booksdk.ui.Md5Utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers of the SDK: streams and files, json, zips, urls, the network state and time text.
 */
public class Utils {
    /** Cached downloads older than this are fetched again. */
    private static final long CACHE_EXPIRE_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Used both to write and to read time text, so any text formatCurrentTime makes can be read
     * back by parseTimeString.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Copies is into file in 8 KB chunks until read reports the end; the output is closed even on
     * failure, but is is left open for the caller to close.
     */
    public static void inputStreamToFile(InputStream is, File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // FileOutputStream truncates an existing file, so the copy replaces it rather than
        // appending.
        OutputStream os = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
        } finally {
            os.close();
        }
    }

    /** Closes each one that is open on an error path; a failed close is printed. */
    public static void closeQuietly(Closeable... closeables) {
        // Nulls are skipped, and one failed close doesn't stop the rest from being tried.
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads is to its end into memory, closes it and decodes all the bytes at once with charset,
     * so a multi-byte character split across two reads is still decoded whole.
     */
    public static String inputStreamToString(InputStream is, String charset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) > 0) {
            bytes.write(buffer, 0, len);
        }
        is.close();
        return bytes.toString(charset);
    }

    /**
     * Writes text encoded in charset, replacing any file already there.
     */
    public static void StringToFile(String text, File file, String charset) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(text.getBytes(charset));
        } finally {
            os.close();
        }
    }

    /** The parsed json, or null when it can't be read as the type. */
    public static <T> T parseJsonString(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the file as UTF-8; a missing or unreadable file gives null, as bad json does.
     */
    public static <T> T parseJsonFile(File file, Class<T> type) {
        try {
            return parseJsonString(inputStreamToString(new FileInputStream(file), "utf-8"), type);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unpacks a zip into dir. With md5Names each file is written under the md5 of its name, as a
     * downloaded book's files are looked up; else under its own path.
     */
    public static void unzip(File zip, File dir, boolean md5Names) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            // Folder entries are skipped because each file's parent folders are made just before
            // it is written.
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                // With md5Names only the last path part is hashed, so "a/1.mp3" and "b/1.mp3" land
                // on the same file in dir and the later entry overwrites the earlier one.
                File file = new File(dir, md5Names ? Md5Utils.md5(new File(name).getName()) : name);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                OutputStream os = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int len;
                // zis.read stops at the end of the current entry, so each file gets only its own
                // bytes.
                while ((len = zis.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
                os.close();
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Any existing target is deleted first so the rename can take its place; the result is
     * renameTo's, and when it is false the old target is already gone.
     */
    public static boolean renameFile(File source, File target) {
        if (target.exists()) {
            target.delete();
        }
        return source.renameTo(target);
    }

    /** Percent-encodes what a url can't hold as it is (spaces, non-ASCII), leaving the rest. */
    public static String encodeString(String url) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Only non-ASCII characters and spaces are encoded, one char at a time; "/", "?" and
            // "%" pass through, so escapes already in the url are kept. Example: "a b" becomes
            // "a%20b".
            if (c > 127 || c == ' ') {
                try {
                    // URLEncoder writes a space as "+", which would stay a plus in a url path, so
                    // it is rewritten as %20; "é" gives "%C3%A9".
                    sb.append(URLEncoder.encode(String.valueOf(c), "utf-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * False when there is no ConnectivityManager or no active network, and also while the active
     * network is still connecting.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWiFi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only for a connected active network of WiFi type; mobile data or no network gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isFileExpired(File file) {
        // File.lastModified is 0 for a missing file, so a file that doesn't exist counts as
        // expired and is fetched again.
        return System.currentTimeMillis() - file.lastModified() > CACHE_EXPIRE_MS;
    }

    public static void compressBmpToFile(Bitmap bitmap, int quality, File file) {
        try {
            OutputStream os = new FileOutputStream(file);
            // Written as JPEG; quality is on the 0 to 100 scale that Bitmap.compress takes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String formatCurrentTime() {
        // A new formatter is made on each call, as SimpleDateFormat isn't thread-safe; Locale.US
        // keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
    }

    /** Milliseconds of a time text as formatCurrentTime writes it, 0 when it isn't one. */
    public static long parseTimeString(String text) {
        try {
            // Surrounding spaces are trimmed before parsing, and the text is read in the device's
            // time zone, the same zone formatCurrentTime writes in.
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(text.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Milliseconds as m:ss, e.g. 75000 gives 1:15. */
    public static String makeTimeString(int ms) {
        // Negative input gives 0:00, and minutes are not wrapped into hours, so 3,600,000 gives
        // 60:00.
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static int getVersionCode(Context context) {
        try {
            // 0 when the package manager can't find this app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // which becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        // 0 when the theme has no action bar size; otherwise the dimension is converted to whole
        // pixels for this screen.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
