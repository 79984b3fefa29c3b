/*
 * Holds the live state of one download: its key, source URL, target path, byte counts, percent
 * progress, speed and the task running it. The STATE_ constants are the values stored in state.
 * Equality and hashing use only key, so list lookups and removals match any info with the same
 * key.
 */
package com.velvalix.booksdk.downloader;

public class DownloadInfo {
    public static final int STATE_NONE = 0;
    public static final int STATE_WAIT = 1;        //等待
    public static final int STATE_DOWNLOAD = 2;    //下载
    public static final int STATE_UNZIP = 3;    //解压
    public static final int STATE_SUCCESS = 4;     //下载完毕
    public static final int STATE_ERROR = 5;       //下载出错

    public String key;
    public String url;
    public String filePath;
    public String name;
    public long startTime;
    /**
     * Bytes written so far, counting bytes already in a resumed temp file; progress is this as a
     * percent of total, from 0 to 100.
     */
    public long current;
    public long total;
    public int progress;
    public float speed;  // 单位 byte/s
    public int state = STATE_NONE;

    public DownloadTask task;

    public DownloadInfo(String key, String url) {
        this.key = key;
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DownloadInfo that = (DownloadInfo) o;
        // Dereferences key, so key must not be null here or in hashCode.
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "[" + key + ", state=" + state + "]";
    }
}
