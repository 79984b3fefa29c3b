package com.pelbelor.fep.aphone.storage;

import java.io.File;

import zhl.common.utils.AppUtils;

/**
 * Where downloaded files are kept, under the app's folder on the storage root: subtitles (0),
 * resources (1: a folder per material and an audio file per id), videos (2) and gift images (3).
 */
public class GiftImageHelper {
    private static final String[] DIRECTORIES = {"subtitle", "resource", "video", "image"};

    public static String getDirectory(int kind) {
        String directory = AppUtils.getStoragePath() + "/zhlasyy/" + DIRECTORIES[kind] + "/";
        new File(directory).mkdirs();
        return directory;
    }

    public static String getResourcePath(long id) {
        return getDirectory(1) + id + "/";
    }

    public static String getVideoPath(long id) {
        return getDirectory(2) + id + ".mp4";
    }

    public static String getImagePath(long id) {
        return getDirectory(3) + id;
    }
}
