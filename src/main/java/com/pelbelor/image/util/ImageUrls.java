package com.pelbelor.image.util;

import android.net.Uri;

import java.io.File;

/** The Uris Fresco loads images from: a web url, an app resource or a file. */
public class ImageUrls {
    public static Uri fromUrl(String url) {
        return url == null ? Uri.EMPTY : Uri.parse(url);
    }

    public static Uri fromResource(int resId) {
        return Uri.parse("res:///" + resId);
    }

    public static Uri fromFile(String path) {
        return Uri.fromFile(new File(path));
    }
}
