package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.widget.Toast;

import java.io.File;

/**
 * Toasts, and the folder a recording is written to.
 */
public class ToastUtils {
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void ensureDir(String directory) {
        new File(directory).mkdirs();
    }
}
