/*
 * Keeps one DownloadTask for each id in a static map, so callers with the same id share one state.
 * download runs a ResourceDownloader over the files and wraps the caller's listener. On cancel,
 * failure or completion the wrapper first moves the state to PAUSE, FAILURE or SUCCESS, with each
 * change posting a DownloadEvent2, and then tells the caller's listener.
 */
package com.pelbelor.fep.aphone.download;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.event.DownloadEvent2;
import com.pelbelor.fep.aphone.event.DownloadEvent2.DownloadState;
import com.pelbelor.fep.aphone.util.ResourceDownloader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * One download, kept by its id until it is removed: downloads the files with ResourceDownloader
 * and posts a DownloadEvent2 on EventBus at each change of its state.
 */
public class DownloadTask {
    /**
     * Read and changed only inside the synchronized static methods, so all access holds the class
     * lock.
     */
    private static final Map<Long, DownloadTask> tasks = new HashMap<>();
    private final long id;
    /**
     * A new task starts paused, so its first download call goes ahead.
     */
    private DownloadState state = DownloadState.PAUSE;

    DownloadTask(long id) {
        this.id = id;
    }

    public static synchronized DownloadTask find(long id) {
        return tasks.get(id);
    }

    static synchronized DownloadTask findOrAdd(long id) {
        DownloadTask task = tasks.get(id);
        if (task == null) {
            task = new DownloadTask(id);
            tasks.put(id, task);
        }
        return task;
    }

    public static synchronized void remove(long id) {
        tasks.remove(id);
    }

    public DownloadState getState() {
        return state;
    }

    /** Starts the download unless it is already loading; the listener, if any, hears it too. */
    public void download(List<ResourceFileEn> files, final ResourceDownloader.DownloadListener listener) {
        // A second call while loading is ignored, and its listener hears nothing.
        if (state == DownloadState.LOADING) {
            return;
        }
        // Set before the downloader starts, so a later call on this task returns at once.
        setState(DownloadState.LOADING);
        new ResourceDownloader(id, OwnApplicationLike.getAppContext(), files, new ResourceDownloader.DownloadListener() {
            public void onCancel() {
                setState(DownloadState.PAUSE);
                if (listener != null) listener.onCancel();
            }

            public void onFailure() {
                setState(DownloadState.FAILURE);
                if (listener != null) listener.onFailure();
            }

            public void onComplete() {
                setState(DownloadState.SUCCESS);
                if (listener != null) listener.onComplete();
            }

            // Start and progress reach only the caller's listener and change no state, so they
            // post no event.
            public void onStart() {
                if (listener != null) listener.onStart();
            }

            public void onProgress(int progress) {
                if (listener != null) listener.onProgress(progress);
            }
        }).start();
    }

    private void setState(DownloadState state) {
        this.state = state;
        // The event is built with no arguments; subscribers read the new state through getState.
        EventBus.getDefault().post(new DownloadEvent2());
    }
}
