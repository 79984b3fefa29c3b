/*
 * Downloads the given files one after another on this thread, each to the local path
 * DownloadManager gives for its type, id and url. Listener calls are posted to a main-looper
 * handler, so they run on the UI thread in order: onStart, one onProgress per saved file, then
 * onComplete, or onFailure at the first file that fails. download is static and uses one shared
 * OkHttpClient.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a list of files, one after another on its own thread, each to the path
 * DownloadManager.getLocalPath gives for its type; reports start, progress in percent of the
 * files, completion or failure on the main thread.
 */
public class ResourceDownloader extends Thread {
    public interface DownloadListener {
        void onCancel();

        void onFailure();

        void onComplete();

        void onStart();

        void onProgress(int progress);
    }

    private static final OkHttpClient client = new OkHttpClient();
    private final List<ResourceFileEn> resources;
    private final DownloadListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ResourceDownloader(long id, Context context, List<ResourceFileEn> resources, DownloadListener listener) {
        this.resources = resources;
        this.listener = listener;
    }

    @Override
    public void run() {
        main.post(listener::onStart);
        for (int i = 0; i < resources.size(); i++) {
            ResourceFileEn resource = resources.get(i);
            try {
                download(resource.url, new File(DownloadManager.getLocalPath(resource.type, resource.id, resource.url)));
            } catch (Exception e) {
                // The first failure ends the run: later files are not tried and onComplete is not
                // posted, but files already saved stay on disk.
                main.post(listener::onFailure);
                return;
            }
            // Progress counts finished files, not bytes; integer division turns 3 files into 33,
            // 66 and then 100. An empty list skips the loop and goes straight from onStart to
            // onComplete.
            final int progress = (i + 1) * 100 / resources.size();
            main.post(() -> listener.onProgress(progress));
        }
        main.post(listener::onComplete);
    }

    /** Writes to a part file first, so a broken download leaves no file that looks whole. */
    public static void download(String url, File file) throws IOException {
        File part = new File(file.getPath() + ".part");
        file.getParentFile().mkdirs();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx status becomes an IOException, so run counts it as a failure.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        // If the rename fails the call throws, so a download is only reported done once the file
        // has its final name.
        if (!part.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }
}
