package com.pelbelor.fep.aphone.event;

/** A download task's state changed; posted on EventBus by DownloadTask. */
public class DownloadEvent2 {
    public enum DownloadState {LOADING, PAUSE, FAILURE, SUCCESS}
}
