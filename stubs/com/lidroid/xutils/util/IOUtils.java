package com.lidroid.xutils.util;

import java.io.Closeable;

/**
 * Stand-in for xUtils' IO helper (outside code).
 */
public class IOUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
