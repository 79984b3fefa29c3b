/*
 * Downloads one DownloadInfo's URL into a ".tmp" file beside the target path, resuming from the
 * temp file's current length with an HTTP Range header. It then renames the temp file over the
 * target and unzips it into the target's folder. AsyncTask sets the order: onPreExecute posts WAIT
 * on the main thread, and doInBackground sets DOWNLOAD, streams bytes and posts progress events.
 * Then either onPostExecute or onCancelled sets the final state, clears info.task and posts a last
 * DownloadEvent. Receivers read progress from the public fields of the shared DownloadInfo.
 */
package com.velvalix.booksdk.downloader;

import android.os.AsyncTask;

import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.event.DownloadEvent;
import com.velvalix.booksdk.tool.Logger;
import com.velvalix.booksdk.tool.Utils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.greenrobot.eventbus.EventBus;

public class DownloadTask extends AsyncTask<Void, File, Boolean> {

    DownloadInfo info;
    File targetFile;
    File tempFile;
    boolean userCancelled;

    public DownloadTask(DownloadInfo info) {
        this.info = info;
    }

    @Override
    protected void onPreExecute() {
        info.state = DownloadInfo.STATE_WAIT;
        EventBus.getDefault().post(new DownloadEvent(info));
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        this.info.state = DownloadInfo.STATE_DOWNLOAD;
        targetFile = new File(this.info.filePath );
        if(!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        tempFile = new File(targetFile.getAbsolutePath() + ".tmp");

        OkHttpClient client = BookRepository.getInstance().newHttpClientBuilder();
        Response response = null;
        RandomAccessFile out = null;
        try {
            // Resume offset: a temp file of 4000 bytes sends "bytes=4000-", and a missing one
            // sends "bytes=0-".
            long tempFileLength = tempFile.exists() ? tempFile.length() : 0;
            Logger.d("download: " + info.url);

            // 从临时文件已有的长度处续传
            Request request = new Request.Builder()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .url(Utils.encodeString(this.info.url))
                    .header("RANGE", "bytes=" + tempFileLength + "-")
                    .addHeader("Accept-Encoding", "deflate")
                    .addHeader("Accept", "*/*")
                    .build();

            response = client.newCall(request).execute();
            if (response.isSuccessful()) {

                final int bufferSize = 1024 * 10;
                byte[] buffer = new byte[bufferSize];
                // Whole size is the bytes already held plus what the server still sends, e.g. 4000
                // + 6000 = 10000.
                long total = tempFileLength + response.body().contentLength();
                int len = -1;
                long current = 0;

                this.info.total = total;
                InputStream is = response.body().byteStream();
                out = new RandomAccessFile(tempFile, "rw");
                // Seeking past the kept bytes appends the new range after them instead of
                // overwriting the file from the start.
                out.seek(tempFileLength);
                this.info.startTime = System.currentTimeMillis();

                while (!isCancelled() && (len = is.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                    current += len;
                    this.info.current = tempFileLength + current;

                    // With 2500 of 10000 bytes this gives 25; an event is posted only when this
                    // whole percent changes.
                    int progress = (int) ((100 * this.info.current) / total);
                    if (this.info.progress != progress) {
                        this.info.progress = progress;
                        // Long division gives whole seconds, e.g. 2500 ms gives 2. Speed counts
                        // only bytes read in this run, so 30000 bytes over 2 s gives 15000; before
                        // one full second it keeps its old value.
                        float dt = (System.currentTimeMillis() - this.info.startTime) / 1000;
                        if (dt > 0) {
                            this.info.speed = (current / dt); // 单位 byte/s
                        }
                        EventBus.getDefault().post(new DownloadEvent(info));
                    }
                }
                out.close();

                // The old target is deleted even when cancelled, but the temp file is renamed only
                // when not cancelled, so a cancelled run leaves it for a later resume.
                deleteFile(targetFile);
                if (!isCancelled()) {
                    tempFile.renameTo(targetFile);
                }

                is.close();

                if (!isCancelled()) {
                    // UNZIP is posted before unpacking; true is returned only after unzip finishes
                    // without throwing.
                    this.info.state = DownloadInfo.STATE_UNZIP;
                    EventBus.getDefault().post(new DownloadEvent(info));

                    //解压文件包
                    Utils.unzip(targetFile, targetFile.getParentFile(), true);
                    return true;
                }
            }
            if (response.body() != null) {
                response.body().close();
            }
        } catch (Exception e) {
            Logger.d("download:" + e.toString());
            // The temp file is kept on errors, so a retry resumes from it.
            deleteFile(targetFile);
            e.printStackTrace();
            Utils.closeQuietly(response, out);
        }
        // Reached on a non-success HTTP response, after a cancel or after an exception;
        // onPostExecute then records STATE_ERROR, unless the task was cancelled, in which case
        // AsyncTask calls onCancelled instead.
        return false;
    }

    private void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Sets the flag before cancel(true) so it is already set when onCancelled runs.
     */
    public void cancelByUser() {
        userCancelled = true;
        this.cancel(true);
    }

    @Override
    protected void onCancelled(Boolean success) {
        handleCancelled(success);
    }
    protected void handleCancelled(Boolean success) {
        if(userCancelled) {
        }
        // Clearing task lets DownloadManager.startDownload create a new task for this entry.
        this.info.state = DownloadInfo.STATE_NONE;
        this.info.task = null;
        EventBus.getDefault().post(new DownloadEvent(info));
    }

    @Override
    protected void onPostExecute(Boolean success) {
        handleResult(success);
    }

    protected void handleResult(Boolean success) {

        // On success the entry leaves the manager's list; on failure it stays with task cleared,
        // so a new start can resume.
        if(success) {
            this.info.state = DownloadInfo.STATE_SUCCESS;
            DownloadManager.getInstance().removeInfo(this.info);
        } else {
            this.info.state = DownloadInfo.STATE_ERROR;
        }
        this.info.task = null;
        EventBus.getDefault().post(new DownloadEvent(info));
    }
}
