/*
 * Static file helpers: a null-safe check for a regular file, a copy that can leave an existing
 * target alone, and best-effort deletion.
 */
package com.pelbelor.fep.aphone.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtils {
    public static boolean exists(String path) {
        return path != null && new File(path).isFile();
    }

    public static void copyFile(String from, String to, boolean overwrite) throws IOException {
        File target = new File(to);
        // Creates any missing parent folders before copying.
        target.getParentFile().mkdirs();
        if (overwrite) {
            Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (!target.exists()) {
            Files.copy(new File(from).toPath(), target.toPath());
        }
    }

    public static void deleteFiles(String... paths) {
        for (String path : paths) {
            new File(path).delete();
        }
    }
}
