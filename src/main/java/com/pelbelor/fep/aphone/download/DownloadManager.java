package com.pelbelor.fep.aphone.download;

import com.pelbelor.fep.aphone.storage.GiftImageHelper;

import zhl.common.utils.UrlUtils;

/**
 * Downloads of the app's files.
 */
public class DownloadManager {
    private final long id;

    private DownloadManager(long id) {
        this.id = id;
    }

    /** The downloads kept under the id. */
    public static DownloadManager get(long id) {
        return new DownloadManager(id);
    }

    /** The id's task, added when there is none. */
    public DownloadTask getDownloader() {
        return DownloadTask.findOrAdd(id);
    }

    /**
     * Where a file of the type (1 image, 2 audio, 3 video, 4 subtitle) is saved: by its id, or
     * by its url's file name when the id is 0.
     */
    public static String getLocalPath(int type, long id, String url) {
        switch (type) {
            case 1:
                return GiftImageHelper.getImagePath(id);
            case 3:
                return GiftImageHelper.getVideoPath(id);
            case 2:
                if (id != 0) {
                    return GiftImageHelper.getResourcePath(id);
                }
            default:
                return GiftImageHelper.getDirectory(type == 4 ? 0 : 1) + UrlUtils.toFileName(url);
        }
    }
}
