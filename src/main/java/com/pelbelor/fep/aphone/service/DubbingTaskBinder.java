/*
 * Runs a dubbing pipeline. A background audio file is decoded once to PCM, and each user recording
 * is downloaded, decoded and mixed into that background at its start time. The result is then
 * encoded to AAC, converted and tagged at an output path. Three threads share taskList: the
 * decoder thread starts the task thread, the task thread consumes recordings as downloads land,
 * and the thread from encodeAndFinish waits for the list to empty before launching an EncodeTask.
 * startPipeline must run before addTask, because the download callbacks lock on taskThread; stop
 * halts the threads and the downloads.
 */
package com.pelbelor.fep.aphone.service;

import android.app.Service;
import android.os.AsyncTask;
import android.os.Binder;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.storage.GiftImageHelper;
import com.pelbelor.fep.aphone.entity.dubbing.DubTaskEntity;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.audio.AacEncoder;
import com.pelbelor.fep.aphone.util.audio.AudioDecoder;
import com.pelbelor.fep.aphone.util.audio.AudioFormatUtils;
import com.pelbelor.fep.aphone.util.audio.AudioMixer;
import com.pelbelor.fep.aphone.util.audio.TimeConverter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import zhl.common.utils.LogUtil;

public class DubbingTaskBinder extends Binder {

    /**
     * Used only as the Context for the download-error toast.
     */
    private Service service;
    /**
     * 等待进行任务的队列
     */
    private List<DubTaskEntity> taskList;
    // 请求队列
    private RequestQueue requestQueue;

    // 当前任务
    private DubTaskEntity currentTask;

    // 线程
    private Thread taskThread, mixThread;
    /**
     * Read by both worker loops through isRunning; stop or setRunning(false) ends them at their
     * next check.
     */
    private boolean running = true;
    /**
     * 是否正在下载录音
     */
    private boolean waitingForDownload = false;
    /**
     * 背景音解码后的PCM
     */
    private String pcmTempPath;

    /**
     * pcmPath starts as a copy of the decoded background, is passed to every mix and is what
     * EncodeTask encodes; pcmTempPath holds the decoded background itself.
     */
    private String pcmPath;
    /**
     * Intermediate AAC between the mixed PCM and the final output; stop deletes it together with
     * pcmTempPath.
     */
    private String aacPath;


    public DubbingTaskBinder(Service service) {
        this.service = service;
        // A Vector, because the task thread, the download callbacks and the mix thread all read
        // and change the list.
        taskList = new Vector<DubTaskEntity>();
    }

    /**
     * 打开通道
     *
     * @param resourcePath 背景音资源文件
     */
    public void startPipeline(final String resourcePath, int materialId) {
        File resourceFile = new File(resourcePath);
        // The paths append suffixes to the material's resource path plus the background file name.
        // For bg.mp3 this gives bg.mp3ing.pcm, bg.mp3.pcm and bg.mp3.aac.
        String resultFilePath = GiftImageHelper.getResourcePath(materialId) + resourceFile.getName();
        pcmTempPath = resultFilePath + "ing.pcm";
        pcmPath = resultFilePath + ".pcm";
        aacPath = resultFilePath + ".aac";

        Thread decoderThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // 背景音乐转码
                try {
                    // Existing files are reused, so a second pipeline for the same material skips
                    // the decode and the copy.
                    if (!new File(pcmTempPath).exists()) {
                        AudioDecoder.create(resourcePath).decodeTo(pcmTempPath);
                    }
                    LogUtil.log("背景音转码完成:resourceDecodePath--" + pcmTempPath);

                    if (!new File(pcmPath).exists()) {
                        FileUtils.copyFile(pcmTempPath, pcmPath, true);
                    }
                    LogUtil.log("背景音复制完成:resultDecodeResultFileName--" + pcmPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    // No partial background is kept: the mixes fail, and with no mixed PCM the
                    // encode reports the failure.
                    FileUtils.deleteFiles(pcmTempPath);
                } finally {
                    //启动任务线程, also when the background failed, so the tasks drain
                    taskThread.start();
                }


            }
        };

        // The task thread is only started from the decoder thread, once both PCM files exist or
        // making them failed.
        taskThread = new Thread() {

            @Override
            public void run() {
                super.run();
                // Each pass processes the head of the list. The head is removed only by
                // mixRecording or by the decode-failure path, so one task finishes before the next
                // becomes head.
                while (isRunning()) {
                    try {
                        // Sleeps while the queue is empty or a download is pending.
                        // TaskDownloadListener.onResponse and onErrorResponse wake it.
                        synchronized (taskThread) {
                            while (taskList.size() == 0 || waitingForDownload) {
                                // 没有录音，或者正在等待录音下载，就wait解码线程
                                wait();
                            }
                        }

                        LogUtil.log("一个新的任务mTaskList.size()" + taskList.size());

                        // currentTask is kept so that a repeated download of the task being
                        // processed does not remove it (see onResponse).
                        currentTask = taskList.get(0);

                        decodeRecording(currentTask);
                    } catch (InterruptedException e) {
                        // stop sets running false before interrupting, so an interrupted wait
                        // lands here and the loop then exits.
                        e.printStackTrace();
                    }
                }

                LogUtil.log("成功退出downLoadMp3死循环" + taskList.size());
            }
        };
        decoderThread.start();
    }

    /**
     * 下载配音文件
     */
    private void downloadAudio(DubTaskEntity task) {
        // The queue is created on the first download and created again if stop has nulled it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(OwnApplicationLike.getAppContext());
        }
        TaskDownloadListener listener = new TaskDownloadListener(task);

        // The same listener object is passed for both the success and the error callback.
        com.android.a.a.g downloader = new com.android.a.a.g(task.last_audio_url, task.getResourceFileName(), listener, listener);
        requestQueue.add(downloader);
    }


    private void decodeRecording(DubTaskEntity task) {
        try {
            //解码
            AudioDecoder.create(task.getResourceFileName()).decodeTo(task.getResultDecodeFileName());
            // 删掉录音文件
            LogUtil.log("录音解码完成:--" + task.getResultDecodeFileName());

            // The downloaded recording is deleted once it has been decoded; only the decoded file
            // remains until the mix.
            File audio = new File(task.getResourceFileName());
            if (audio.exists()) {
                audio.delete();
            }
            mixRecording(task);
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable recording is dropped, so the tasks after it and the encode still run.
            taskList.remove(task);
            if (mixThread != null) {
                synchronized (mixThread) {
                    mixThread.notify();
                }
            }
        }

    }

    /**
     * 合音
     */
    private void mixRecording(DubTaskEntity task) {
        AudioMixer mixer = AudioMixer.getInstance();

        File decodedRecording = new File(task.getResultDecodeFileName());

        // TimeConverter converts the task's start time and total time before they reach the mixer.
        mixer.mix(decodedRecording, new File(pcmTempPath), new File(pcmPath), TimeConverter.convert(task.getTime()), TimeConverter.convert(task.getTotalTime()));

        LogUtil.log("录音合音完成:--" + task.getResourceFileName());


        // 删除已合成的资源
        decodedRecording.delete();

        // Removing the task lets the task thread move on to the next head and lets the mix thread
        // see an empty list.
        taskList.remove(task);

        if (mixThread != null) {
            synchronized (mixThread) {
                // The mix thread waits on its own Thread object, so it must be notified here. It
                // is null until encodeAndFinish runs, and then removing the task is enough.
                mixThread.notify();
            }
        }
        LogUtil.log("移除一个任务完成:--" + "还剩 m" + taskList.size());
    }

    public void addTask(DubTaskEntity task) {
        // Set before the download is queued, so the task thread pauses until onResponse or
        // onErrorResponse clears the flag. With several downloads in flight, the first callback
        // clears it.
        waitingForDownload = true;
        downloadAudio(task);
    }

    /**
     * 停止任务
     */
    public void stop() {
        // Clears running, cancels every pending request and stops the queue, interrupts both threads
        // and deletes the temporary PCM and the intermediate AAC. pcmPath is not deleted here.
        running = false;
        if (requestQueue != null) {
            // A filter that accepts every request cancels all pending downloads.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            // Nulling the queue makes a later downloadAudio build a fresh one.
            requestQueue = null;
        }

        if (taskThread != null) {
            taskThread.interrupt();
        }

        if (mixThread != null) {
            mixThread.interrupt();
        }
        FileUtils.deleteFiles(pcmTempPath, aacPath);
        LogUtil.log("aac pcm 删除");
    }

    /**
     * 合音完成，复制背景音到新地址，并且转换格式
     */
    public void encodeAndFinish(final String title, final String artist, final String outputPath, final DubbingCallback callback) {
        // Waits until the queue is empty, then runs the encode exactly once. outputPath is the
        // final output; the field aacPath is the intermediate file.
        mixThread = new Thread() {
            @Override
            public void run() {
                super.run();
                while (isRunning()) {
                    try {
                        synchronized (mixThread) {
                            while (taskList.size() != 0) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        // If stop interrupts the wait while tasks remain, the size check below
                        // fails and the loop ends, because running is now false.
                        e.printStackTrace();
                    }
                    // 所有任务都合完了，其实就是taskList中应该没任务了
                    if (taskList.size() == 0) {
                        // The EncodeTask is created from this worker thread. AsyncTask runs
                        // encodeToMp3 on its background executor and onPostExecute on the main
                        // thread.
                        new EncodeTask(title, artist, outputPath, callback).execute();
                        LogUtil.log("成功退出dubbingStart死循环" + taskList.size());
                        break;
                    }
                }
            }
        };
        mixThread.start();
    }

    class EncodeTask extends AsyncTask<Void, Void, Boolean> {
        private DubbingCallback callback;
        private String title, artist, outputPath;

        public EncodeTask(String title, String artist, String outputPath, DubbingCallback callback) {
            this.title = title;
            this.artist = artist;
            this.callback = callback;
            this.outputPath = outputPath;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns false on any IOException from the encode or the conversion, and otherwise
            // whatever writeTags returns.
            return encodeToMp3();
        }

        /**
         * 转换为MP3
         */
        protected Boolean encodeToMp3(Void... voids) {
            boolean result = false;

            try {
                AacEncoder.create(pcmPath).encodeTo(aacPath);
                LogUtil.log("pcm->aac 转换成功");

                AudioFormatUtils.convertAacToMpa(aacPath, outputPath);
                LogUtil.log("aac->mpa 转换成功");

                result = AudioFormatUtils.writeTags(outputPath, title, artist);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so the callback is delivered there.
            notifyResult(result);
        }

        protected void notifyResult(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * One listener per download; it holds the task so that the response queues that exact entity.
     */
    private class TaskDownloadListener implements Response.ErrorListener, Response.Listener<File>, com.android.a.q.c_2 {
        private DubTaskEntity task;

        public TaskDownloadListener(DubTaskEntity task) {
            this.task = task;
        }

        @Override
        public void a(boolean isOver, long soFarBytes, long sumBytes) {
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // A failed download shows a toast. The task is not added to the list, and the task
            // thread goes on with the recordings already queued.
            Toast.makeText(service, "请求错误请重新配音", Toast.LENGTH_SHORT).show();
            waitingForDownload = false;
            synchronized (taskThread) {
                taskThread.notify();
            }
        }

        @Override
        public void onResponse(File response) {
            LogUtil.log("录音下载完成:--");
            // If the task is already queued and is not the one being processed, the older entry is
            // removed and the task is re-added at the tail. If it is the current task, a second
            // copy is appended and processed after the current one, because mixRecording removes
            // only one entry.
            if (taskList.contains(task)) {
                if (!task.equals(currentTask)) {
                    taskList.remove(task);
                    LogUtil.log("addTask 移除一个任务:--" + taskList.size());
                }
            }

            taskList.add(task);
            LogUtil.log("addTask 添加完成:--" + task.getResourceFileName());

            // Clearing the flag before notifying lets the woken task thread pass its wait
            // condition.
            waitingForDownload = false;

            synchronized (taskThread) {
                taskThread.notify();
            }
        }
    }

    /**
     * 合成/转码完成回调，UI回调
     */
    public interface DubbingCallback {
        /**
         * Called on the main thread from EncodeTask.onPostExecute, once per encodeAndFinish whose
         * encode actually starts.
         */
        void onSuccess();

        void onFailure();
    }
}
