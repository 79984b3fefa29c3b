/*
 * Keeps a process-wide list of DownloadInfo entries looked up by key, and runs each entry's
 * DownloadTask on a single-thread executor, so queued downloads run one after another in start
 * order. An entry has at most one task at a time. DownloadTask clears info.task when it finishes,
 * fails or is cancelled, which lets the same key be started again. A successful task calls
 * removeInfo to drop its entry, while a failed one leaves it in the list.
 */
package com.velvalix.booksdk.downloader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

    private static DownloadManager instance;

    private final List<DownloadInfo> downloads = new ArrayList<>();
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager() {}

    public DownloadInfo getDownloadInfo(String key) {
        // Linear scan by key; returns null when no entry has the key.
        DownloadInfo download = null;
        for (DownloadInfo d : downloads) {
            if (d.key.equals(key)) {
                download = d;
                break;
            }
        }
        return download;
    }

    public void startDownload(String url, String key, String name, String filePath) {
        // When an entry for the key already exists, the url, name and filePath passed here are
        // ignored and the stored ones are reused.
        DownloadInfo download = getDownloadInfo(key);
        if (download == null) {
            download = new DownloadInfo(key, url);
            download.filePath = filePath;
            download.name = name;
            downloads.add(download);
        }
       // Skips the start while a task is still attached, so repeated calls for a running key do
       // nothing.
       if (download.task == null) {
            download.task = new DownloadTask(download);
            download.task.executeOnExecutor(executor);
        }
    }

    /**
     * Keeps the entry in the list; the task's onCancelled resets its state to STATE_NONE, so it
     * can be started again and resume from its temp file.
     */
    public void cancelDownload(String key) {
        DownloadInfo download = getDownloadInfo(key);
        if(download != null) {
            if(download.task != null) {
                download.task.cancel(true);
            }
        }
    }

    /**
     * Unlike cancelDownload, this drops the entry at once and marks the task as cancelled by the
     * user.
     */
    public void removeDownload(String key) {
        DownloadInfo download = getDownloadInfo(key);
        if(download != null) {
            if(download.task != null) {
                download.task.cancelByUser();
            }
            downloads.remove(download);
        }
    }

    void removeInfo(DownloadInfo download) {
        downloads.remove(download);
    }
}
