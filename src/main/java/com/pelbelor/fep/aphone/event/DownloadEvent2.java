package com.pelbelor.fep.aphone.event;

/** A download task's state changed; posted on EventBus by DownloadTask. */
public class DownloadEvent2 {
    public enum DownloadState {LOADING, PAUSE, FAILURE, SUCCESS}

    public final long id;
    public final DownloadState state;

    public DownloadEvent2(long id, DownloadState state) {
        this.id = id;
        this.state = state;
    }
}
