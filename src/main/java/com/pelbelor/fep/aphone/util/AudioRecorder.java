/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a file on a background thread, and keeps
 * a 0–100 volume level up to date as it goes. startRecording prepares the file, stamps startTime
 * and starts the thread. The thread opens the recorder and the stream, then loops, writing each
 * buffer it reads and computing the level from it. The loop ends on the time limit, on a cleared
 * recording flag (getDuration clears it and reports through onRecordFinished), on stopRequested
 * (stopRecording sets it), or after repeated failed reads. audioRecord, recording, stopRequested,
 * endTime and volumeLevel are shared between the caller's thread and the record thread.
 */
package com.pelbelor.fep.aphone.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lidroid.xutils.util.IOUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import zhl.common.utils.LogUtil;

public class AudioRecorder {
    private volatile AudioRecord audioRecord;
    private RecordListener listener;
    private long startTime;
    private double volumeLevel;
    private int maxDurationMs;
    private Thread recordThread;
    private volatile boolean stopRequested;
    private volatile Boolean recording = false;
    private long endTime;

    //录音相关
    private int sampleRate = 16000;
    private DataOutputStream outputStream;
    /**
     * Computed once, when the object is built, from the fixed format; the same value sizes both
     * the recorder's internal buffer and each read.
     */
    private int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

    public void startRecording(String audioDir, final String name, int maxDurationMs) {

        ToastUtils.ensureDir(audioDir);
        final File outFile = new File(audioDir, name);
        if (outFile.exists()) {
            outFile.delete();
        }
        try {
            outFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.maxDurationMs = maxDurationMs;
        // The thread creates audioRecord and outputStream, and releases the recorder as it ends.
        // stopRecording() and release() may ask it to stop from other threads.
        recordThread = new Thread() {
            @Override
            public void run() {
                try {
                    FileOutputStream fos = new FileOutputStream(outFile);
                    outputStream = new DataOutputStream(
                            new BufferedOutputStream(fos));
                    try {
                        audioRecord = new AudioRecord(
                                MediaRecorder.AudioSource.MIC, sampleRate,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                        LogUtil.log("new Mediarecorder", "new MediaRecorder");
                        audioRecord.startRecording();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onRecordError(-1);
                        }
                        return;
                    }
                    // These flags are set only after the recorder has started, so isRecording
                    // stays false when creation or start fails.
                    recording = true;
                    stopRequested = false;
                    byte[] buffer = new byte[bufferSize];
                    // Counts consecutive failed reads, and any successful read resets it to 0.
                    // Starting at 1, a recorder that never delivers raises the error on its 10th
                    // failed read (count 11); after a success it takes 11 failures in a row.
                    int errorCount = 1;
                    while (audioRecord != null && !stopRequested) {

                        //如果时间超上限，则跳出
                        if (System.currentTimeMillis() - startTime > AudioRecorder.this.maxDurationMs || !recording) {

                            audioRecord.stop();
                            audioRecord.release();
                            audioRecord = null;

                            if (outputStream != null) {
                                outputStream.close();
                                outputStream = null;
                            }

                            // When getDuration ended the recording, it already set endTime. Only a
                            // time-limit stop stamps endTime here.
                            if (System.currentTimeMillis() - startTime > AudioRecorder.this.maxDurationMs) {
                                endTime = System.currentTimeMillis();
                            }

                            if (listener != null) {
                                // The cap hides the time the loop needs to notice the limit. For
                                // example, with maxDurationMs 60000, a stop noticed at 60040 ms
                                // reports 60000.
                                long duration = Math.min(endTime - startTime, AudioRecorder.this.maxDurationMs);
                                listener.onRecordFinished(duration);
                            }
                            LogUtil.log("duration11", (endTime - startTime) + "");
                            volumeLevel = 0;
                            recording = false;
                            return;
                        }

                        int read = audioRecord.read(buffer, 0,
                                bufferSize);
                        LogUtil.log("BUFFER_SIZE", bufferSize + "    " + read);
                        if (read > 0 && AudioRecord.ERROR_INVALID_OPERATION != read
                                && AudioRecord.ERROR != read && AudioRecord.ERROR_BAD_VALUE != read) {
                            //写PCM文件
                            outputStream.write(buffer, 0, read);
                            errorCount = 0;
                        } else {
                            errorCount++;
                        }
                        if (errorCount > 10) {
                            if (listener != null) {
                                listener.onRecordError(-1);
                            }
                            // stopRecording marks the stop. The return then runs the finally
                            // block, which releases the recorder and closes the file.
                            stopRecording();
                            return;
                        }
                        float sum = 0;
                        float sumOfSquares = 0;
                        // Each sample is two little-endian bytes, low byte first, assembled into a
                        // signed short.
                        for (int i = 0; i < read; i += 2) {
                            short sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] & 0xFF) << 8);
                            sum += sample;
                            sumOfSquares += sample * sample;
                        }
                        // Both sums are divided by read, the byte count. When a read fails, read
                        // is 0 or negative and the loop adds nothing, so the level comes out 0
                        // (0/0 gives NaN, which casts to int 0).
                        float variance = sumOfSquares / read - (sum / read) * (sum / read);
                        // The fifth root of the variance, doubled, then clamped to 0–100. For
                        // example, a variance of 1,000,000 gives 10^1.2 ≈ 15.85, so the level is
                        // 31.
                        int temp = (int) (Math.pow(variance, 0.2f) * 2);
                        int level = temp > 0 ? temp : 0;
                        if (level > 100) {
                            level = 100;
                        }
                        volumeLevel = level;
                    }
                } catch (FileNotFoundException e) {
                    LogUtil.log("FileNotFoundException", e.getMessage());
                    e.printStackTrace();
                    stopRecording();
                    if (listener != null) {
                        listener.onRecordError(0);
                    }
                } catch (IOException e) {
                    LogUtil.log("IOException", e.getMessage());
                    e.printStackTrace();
                    stopRecording();
                    if (listener != null) {
                        listener.onRecordError(1);
                    }
                } catch (Exception e) {
                    stopRecording();
                    if (listener != null) {
                        listener.onRecordError(2);
                    }
                    e.printStackTrace();
                } finally {
                    // This also runs on the early return after a failed start, so a recorder that
                    // was created but failed to start is still released.
                    if (audioRecord != null) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                    IOUtils.closeQuietly(outputStream);
                }
            }
        };
        // The limit counts from this call, not from when the microphone actually opened on the
        // thread.
        startTime = System.currentTimeMillis();
        recordThread.start();
    }

    /**
     * 持续时间
     */
    public long getDuration() {
        // Returns 0 when no recorder is open, either because recording hasn't started yet or
        // because the thread has already finished.
        if (audioRecord == null) {
            LogUtil.log("null", "null");
            return 0;
        } else {
            // endTime is stamped before recording is cleared, so the loop finds it set when it
            // sees the flag drop and reports the same duration through onRecordFinished.
            endTime = System.currentTimeMillis();
            recording = false;
            LogUtil.log("duration", (endTime - startTime) + "");
            return Math.min(endTime - startTime, maxDurationMs);
        }
    }

    public void release() {
        if (audioRecord != null) {
            stopRecording();
        }
        // This closes the stream from the caller's thread while the record thread may still be
        // writing to it.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The record thread checks listener for null before each callback, so callbacks it reaches
        // after this point are skipped.
        listener = null;
    }

    /**
     * 获取音量等级
     */
    public double getVolumeLevel() {
        return volumeLevel;
    }

    /**
     * 是否在录音
     */
    public boolean isRecording() {
        LogUtil.log("isrecord", recording + "");
        return recording;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void stopRecording() {
        // Sets stopRequested, so the loop exits without calling onRecordFinished. The record thread
        // releases the recorder once it leaves the loop.
        AudioRecord audioRecord = this.audioRecord;
        if (audioRecord != null) {
            // Calling stop() on an AudioRecord that isn't initialized throws
            // IllegalStateException, so it is called only for a live recording.
            if (recording && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            recording = false;
            stopRequested = true;
        }
    }

    /**
     * 录音监听器
     */
    public interface RecordListener {

        void onRecordFinished(long duration);

        void onRecordError(int code);
    }

}
