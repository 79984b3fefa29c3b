package com.velvalix.booksdk.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Files of the SDK's cache: text in and out, json, size and removal of a folder.
 */
public class FileUtil {

    public static void StringToFile(String text, File file, String charset) throws IOException {
        Utils.StringToFile(text, file, charset);
    }

    public static String fileToString(File file, String charset) throws IOException {
        return Utils.inputStreamToString(new FileInputStream(file), charset);
    }

    public static <T> T parseJsonString(String json, Class<T> type) {
        return Utils.parseJsonString(json, type);
    }

    public static long getDirSize(File dir) {
        long size = 0;
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? getDirSize(child) : child.length();
            }
        }
        return size;
    }

    /** Deletes a file, or a folder with all it holds; true when nothing is left. */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteDir(child)) {
                    return false;
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
}
