package com.velvalix.booksdk.event;

import com.velvalix.booksdk.downloader.DownloadInfo;

/**
 * A book download's state or progress changed.
 */
public class DownloadEvent {
    public DownloadInfo downloadInfo;

    public DownloadEvent(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }
}
