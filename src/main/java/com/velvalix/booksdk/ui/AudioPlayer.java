/*
 * Plays MP3 audio from local files or URLs by decoding on a worker thread into a streaming
 * AudioTrack and reporting back to a PlayerListener on the main looper. playUrl either plays the
 * cache file for the URL or starts a DownloadThread, which writes a temporary file, starts
 * playback of it after 20480 bytes and finally copies it to the cache file. PlayThread decodes
 * with NativeLib, optionally changes speed with Sonic, writes PCM into the shared audioTrack field
 * and posts progress, state, error and completion messages that handleMessage forwards to the
 * listener. The play and seek entry points cancel the current PlayThread before starting a new
 * one, and the static playLock makes the new thread wait until the old one has released the track.
 */
package com.velvalix.booksdk.ui;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.jni.NativeLib;
import com.velvalix.booksdk.jni.Sonic;
import com.velvalix.booksdk.tool.Utils;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Handler.Callback lets worker threads hand events to the main looper, where handleMessage turns
 * them into listener calls.
 */
public class AudioPlayer implements Handler.Callback {
    private static final String TAG = "AudioPlayer";

    /**
     * Message codes: MSG_STATE_CHANGE carries an AudioTrack play state in arg1,
     * MSG_UPDATE_PROGRESS carries position and duration in ms in arg1 and arg2, MSG_UPDATE_BUFFER
     * carries a download percent, MSG_ERROR carries a text in obj, and MSG_PAUSE is posted delayed
     * to stop at the end of a range.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_STATE_CHANGE = 1;
    private static final int MSG_UPDATE_PROGRESS = 2;
    private static final int MSG_UPDATE_BUFFER = 3;
    private static final int MSG_PLAY_COMPLETE = 4;
    private static final int MSG_PAUSE = 5;

    /**
     * Created by the play thread in initAudioTrack and released and set to null when that thread's
     * loop ends; pause, resume and getPlayState copy it to a local before use for that reason.
     */
    private AudioTrack audioTrack;
    private Context context;
    private File cacheDir;
    private Handler handler;
    /**
     * Minimum buffer size from the last initAudioTrack; the play thread sizes its decode buffers
     * from it.
     */
    private int bufferSize;

    private PlayThread playThread;
    private DownloadThread downloadThread;
    private PlayerListener listener;
    private AudioManager audioManager;

    private boolean hasAudioFocus;

    /**
     * Static, so shared by all AudioPlayer instances: each PlayThread holds it for its whole run,
     * so only one thread decodes and owns a track at a time. copyLock likewise serializes copyFile
     * calls.
     */
    private static final Object playLock = new Object();
    private static final Object copyLock = new Object();

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public AudioPlayer(Context context, File cacheDir) {
        this.context = context;
        this.cacheDir = cacheDir;
        // Bound to the main looper, so listener callbacks and the delayed pause run on the main
        // thread even though messages are sent from worker threads.
        handler = new Handler(context.getMainLooper(), this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Asks only when the flag says focus is not held, and sets the flag only on a granted request,
     * so a denied request is tried again on the next play.
     */
    private void requestFocus() {
        if (!hasAudioFocus) {
            int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            Log.i(TAG, "requestFocus:" + result);
            hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    private void abandonFocus() {
        if (hasAudioFocus) {
            int result = audioManager.abandonAudioFocus(focusListener);
            Log.i(TAG, "abandonAudioFocus:" + result);
            hasAudioFocus = result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    /**
     * A permanent loss cancels the play thread, which then releases its track; other changes
     * besides a gain leave the flag as it is. The listener, if set, hears the resulting flag for
     * every change.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        public void onAudioFocusChange(int focusChange) {
            Log.i(TAG, "audio focus change: " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stopPlayThread();
                hasAudioFocus = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                hasAudioFocus = true;
            }
            if (listener != null) {
                listener.focusChange(hasAudioFocus);
            }
        }
    };

    // audio thread call back
    public boolean handleMessage(Message msg) {
        int position = msg.arg1;
        int duration = msg.arg2;
        switch (msg.what) {
            case MSG_ERROR:
                String errMsg = (String) msg.obj;
                if (listener != null) {
                    listener.playError(errMsg);
                }
                return true;
            case MSG_STATE_CHANGE:
                if (listener != null) {
                    listener.playStateChange(position);
                }
                return true;
            case MSG_UPDATE_PROGRESS:
                if (listener != null) {
                    listener.playUpdate(position, duration);
                }
                return true;
            case MSG_UPDATE_BUFFER:
                if (listener != null) {
                    listener.bufferUpdate(position);
                }
                return true;
            case MSG_PLAY_COMPLETE:
                if (listener != null) {
                    listener.playComplete();
                }
                return true;

            case MSG_PAUSE:
                Log.i(TAG, "MSG_PAUSE");
                pause();
                return true;
        }
        return false;
    }

    /**
     * Any count other than 1 is treated as stereo.
     */
    private int channelConfig(int channels) {
        return (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    }

    /**
     * Called from the play thread. getMinBufferSize gives a negative error code for parameters it
     * can't handle, hence the 1024 fallback. Any previous track is released before it is replaced,
     * and play() is called at once so that streamed writes are heard as soon as they arrive.
     */
    private void initAudioTrack(int sampleRate, int channels) {
        int channelConfig = channelConfig(channels);
        bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "initAudioTrack, minSize=" + bufferSize);
        if (bufferSize < 1) {
            bufferSize = 1024;
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

        audioTrack.play();
    }

    /**
     * Plays the whole file from byte 0.
     */
    public void play(File file) {
        playFileFromPosition(file, 0, file.length());
    }
    
    /**
     * Plays a time range at normal speed.
     */
    public void playFileRange(File file, int startTimeMs, int endTimeMs){
        playFileWithSpeed(file, startTimeMs, endTimeMs, 1.0f);
    }

    /**
     * endTimeMs becomes the play thread's pauseAtMs, where a delayed MSG_PAUSE stops playback.
     * Cancelling only sets a flag, so the old thread can still be running; the new one blocks on
     * playLock until it has finished.
     */
    public synchronized void playFileWithSpeed(File file, int startTimeMs, int endTimeMs, float speed){
        Log.i(TAG, "playFile: " + startTimeMs + "->" + endTimeMs);
        warnIfVolumeLow();
        if (playThread != null) {
            playThread.cancel();
            playThread = null;
        }
        long totalBytes = file.length();

        requestFocus();
        playThread = new PlayThread(file, totalBytes, startTimeMs, endTimeMs, speed);
        playThread.start();
    }

    /**
     * Starts at a byte offset. totalLength can exceed the file's current length when the file is a
     * temp download still growing; it is the value the duration is computed from.
     */
    private synchronized void playFileFromPosition(File file, long startPos, long totalLength) {
        Log.i(TAG, "playFileFromPosition: " + startPos);
        if (playThread != null) {
            playThread.cancel();
            playThread = null;
        }
        requestFocus();
        playThread = new PlayThread(file, startPos, totalLength);
        playThread.start();
    }

    /**
     * Integer percentage check: with a maximum of 15, a volume of 2 gives 200 / 15 = 13 and shows
     * the toast, while 3 gives 20 and does not. The max > 0 test keeps the division from dividing
     * by zero.
     */
    private void warnIfVolumeLow() {
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (max > 0 && current * 100 / max < 15) {
            Toast.makeText(context.getApplicationContext(), "音量偏小，请调节", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * DownloadThread copies finished downloads to this same path, so playUrl later finds them
     * here.
     */
    public File cacheFileFor(String url) {
        return new File(cacheDir, Md5Utils.md5(url));
    }

    /**
     * 播放网络上的文件
     * 
     * @param url
     *            网络上的文件地址
     */
    public synchronized void playUrl(String url) {
        Log.d(TAG, "playUrl: " + url);
        warnIfVolumeLow();
        File file = cacheFileFor(url);

        // An existing cache file is played right away, and any running download, for this URL or
        // another, is cancelled.
        if (file.exists()) { // cache
            Log.i(TAG, "play cached file");
            if (downloadThread != null) {
                Log.w(TAG, "cancel: " + downloadThread.url);
                downloadThread.cancel();
                downloadThread = null;
            }
            playFileFromPosition(file, 0, file.length());
            return;
        }

        // When the same URL is still downloading, no new download starts: if playback of its temp
        // file has already begun it restarts from the beginning, otherwise the download starts
        // playback itself after 20480 bytes.
        if (Utils.isNetworkConnected(context)) {
            if (downloadThread != null) {
                if (downloadThread.isAlive() && downloadThread.url.equals(url)) {
                    Log.w(TAG, "the same url is downloading");
                    if (downloadThread.needNotifyPlay == false) {
                        Log.w(TAG, "replay tmp file");
                        playFileFromPosition(downloadThread.tmpFile, 0, downloadThread.totalLength);
                    }
                    return;
                }
                Log.w(TAG, "cancel: " + downloadThread.url);
                downloadThread.cancel();
            }

            // Stops the current audio so it does not keep playing while the new URL buffers.
            if (playThread != null) {
                playThread.cancel();
                playThread = null;
            }
            Log.i(TAG, "download: " + url);
            downloadThread = new DownloadThread(url);
            downloadThread.start();
        } else {
            // Offline with no cache file: playback stops and a toast is shown.
            if (playThread != null) {
                playThread.cancel();
                playThread = null;
            }
            Toast.makeText(context.getApplicationContext(), "无法播放，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    public void pause() {
        // Acts only on a track that is initialized and playing. An exception from pause() is
        // swallowed, and the state message is still sent. The track is read once, as the play
        // thread nulls the field when it ends.
        AudioTrack track = audioTrack;
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && track.getState() == AudioTrack.STATE_INITIALIZED) {
            try {
                track.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message message = handler.obtainMessage(MSG_STATE_CHANGE);
            message.arg1 = AudioTrack.PLAYSTATE_PAUSED;
            handler.sendMessage(message);
        }
    }

    /**
     * Acts only on a paused, initialized track; the play thread's loop is sleeping in 100 ms steps
     * meanwhile and resumes writing once the state is no longer paused.
     */
    public void resume() {
        AudioTrack track = audioTrack;
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED && track.getState() == AudioTrack.STATE_INITIALIZED) {
            track.play();
            Message message = handler.obtainMessage(MSG_STATE_CHANGE);
            message.arg1 = AudioTrack.PLAYSTATE_PLAYING;
            handler.sendMessage(message);
        }
    }

    /**
     * The thread ends asynchronously: it finishes its current write, releases the track and posts
     * a STOPPED state but no completion.
     */
    public synchronized void stopPlayThread() {
        if (playThread != null) {
            playThread.cancel();
            playThread = null;
        }
    }

    /**
     * Cancels download and playback, then gives up audio focus; both threads finish on their own
     * afterwards.
     */
    public synchronized void release() {
        if (downloadThread != null) {
            downloadThread.cancel();
            downloadThread = null;
        }

        if (playThread != null) {
            playThread.cancel();
            playThread = null;
        }

        abandonFocus();
    }

    /**
     * Percent of the expected total bytes: with 1,000,000 bytes, 50 gives 500,000. The seek is
     * applied only above 0 and at least 128 bytes before both the current file length and the
     * total, so 0 percent and positions in a not yet downloaded tail are ignored.
     */
    public synchronized void seekToPercent(int percent) {
        if (playThread != null) {
            long seekPos = playThread.totalBytes * percent / 100;
            if (seekPos < playThread.file.length() - 128 && seekPos > 0 && seekPos < playThread.totalBytes - 128)
                playFileFromPosition(playThread.file, seekPos, playThread.totalBytes);
        }
    }

    /**
     * Needs a known duration and current position, and is ignored while any download is running.
     * delta is in ms: from 30000 ms going back 15000 gives 15000, which at bitrate 128000 is 15000
     * * 128000 / 8000 = 240000 bytes. Going back past the start clamps to 0; going forward past
     * the duration is ignored.
     */
    public synchronized void seekRelative(int delta, boolean forward) {
        if (playThread == null || playThread.durationMs == 0 || playThread.playTimeMs == 0) {
            return;
        }

        if (downloadThread != null && downloadThread.isAlive()) {
            // is downloading, just ignore
            return;
        }

        int dstPos;
        if (forward) {
            dstPos = playThread.playTimeMs + delta;
        } else {
            dstPos = playThread.playTimeMs - delta;
        }
        if (dstPos < 0) {
            dstPos = 0;
        }
        if (dstPos < playThread.durationMs) {
            playFileFromPosition(playThread.file, msToBytes(dstPos, playThread.bitrate), playThread.totalBytes);
        }
    }

    /**
     * With no track it reports STOPPED.
     */
    public int getPlayState() {
        AudioTrack track = audioTrack;
        return track != null ? track.getPlayState() : AudioTrack.PLAYSTATE_STOPPED;
    }

    /**
     * needNotifyPlay and tmpFile are read by playUrl on the main thread; tmpFile is set only when
     * run starts. progress is the downloaded percent.
     */
    private class DownloadThread extends Thread {
        private String url;
        private boolean cancelled;
        private long totalLength;
        boolean needNotifyPlay = true;
        File tmpFile;
        private int progress;

        DownloadThread(String url) {
            super("DownloadThread");
            this.url = url;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // The random prefix only tags this run's log lines.
            String prefix = "[" + new Random().nextInt(10000) + "]";
            Log.i(TAG, prefix + "***download start***");
            long count = 0;
            final long nowTime = System.currentTimeMillis();
            File targetFile = cacheFileFor(url);
            // The partial data goes to a separate file, since playUrl treats the mere existence of
            // the cache file as a finished download.
            tmpFile = new File(targetFile.getAbsolutePath() + "_tmp_" + nowTime);

            // FORCE_NETWORK makes OkHttp skip its HTTP cache; the URL is passed through
            // Utils.encodeString first.
            Request request = new Request.Builder().url(Utils.encodeString(url)).cacheControl(CacheControl.FORCE_NETWORK).build();
            OkHttpClient downloader = BookRepository.getInstance().getHttpClient();
            Response response = null;
            FileOutputStream fos = null;

            try {
                if (tmpFile.exists()) {
                    boolean deleted = tmpFile.delete();
                    if (deleted) {
                        Log.w(TAG, prefix + "delete tmp file");
                    }
                }

                response = downloader.newCall(request).execute();
                // A failed status throws into the catch below, which reports an error unless the
                // run was cancelled.
                if (!response.isSuccessful()) {
                    throw new IllegalStateException("Response is not successful.");
                }

                InputStream in = response.body().byteStream();
                totalLength = response.body().contentLength();

                Log.i(TAG, prefix + "write tmp, totalLength=" + totalLength);
                // An unknown length (-1) is rejected, because the buffer percent and the playback
                // duration are both computed from it.
                if (totalLength == -1) {
                    throw new IllegalStateException("invalid contentLength");
                }

                fos = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[2048];
                int len;
                // Ends on cancel or when read returns 0 or -1. With totalLength 1,024,000, a count
                // of 51,200 gives a progress of 5.
                while (!cancelled && (len = in.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                    count += len;
                    progress = (int) (count * 100 / totalLength);

                    // playThread is read once into a local; buffer updates go out only while the
                    // current play thread is playing this temp file.
                    PlayThread playing = playThread;
                    if (playing != null && playing.file.equals(tmpFile)) {
                        // file playing, need update buffer
                        Message message = handler.obtainMessage(MSG_UPDATE_BUFFER);
                        message.arg1 = progress;
                        handler.sendMessage(message);
                    }

                    // Playback of the partial tmp file starts once, after more than 20480 bytes
                    // have arrived. needNotifyPlay then stays false, so a download that finishes
                    // before reaching this size plays the finished file below instead.
                    if (needNotifyPlay && cancelled == false && count > 20480) {// 20k
                        // need notify play for the first 20k download
                        Log.i(TAG, prefix + "needNotifyPlay, current=" + count);
                        needNotifyPlay = false;
                        playFileFromPosition(tmpFile, 0, totalLength);
                    }
                }

                // The length check is skipped after a cancel, as the file is then expected to be
                // short.
                if (cancelled == false) {
                    if (totalLength != tmpFile.length()) {
                        throw new IllegalStateException("contentLength != file length");
                    }
                }

                Log.i(TAG, prefix + "write finished, copy: tmp -> cache");
                // Also called after a cancel: copyFile then copies nothing and deletes the target
                // it opened, so no cache file is left behind.
                copyFile(tmpFile, targetFile, cancelled);

                // A download that finished below 20480 bytes starts playback here, preferring the
                // cache file and using the temp file if the copy left none.
                if (needNotifyPlay && cancelled == false) {
                    Log.i(TAG, prefix + "needNotifyPlay");
                    playFileFromPosition(targetFile.exists() ? targetFile : tmpFile, 0, totalLength);
                }

                in.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The error message is sent only when not cancelled, so a cancel is not reported
                // as a failure.
                Utils.closeQuietly(response, fos);
                if (!cancelled) {
                    Message message = handler.obtainMessage(MSG_ERROR);
                    message.obj = "音频下载失败";
                    handler.sendMessage(message);
                }
            }

            // Only a cancelled run removes its temp file.
            if (cancelled) {
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
            Log.i(TAG, prefix + "***download end***");
        }

        /**
         * The cancelled argument is a snapshot taken by the caller. Returns false when src is
         * missing or the copy throws, in which case dst is deleted; otherwise true, also when a
         * cancel deleted dst.
         */
        boolean copyFile(File src, File dst, boolean cancelled) {
            synchronized (copyLock) {
                Log.i(TAG, "start copyFile");
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    if (!src.exists()) {
                        return false;
                    }
                    fis = new FileInputStream(src);
                    fos = new FileOutputStream(dst);
                    byte[] buffer = new byte[1024];
                    int readCount = 0;
                    while (!cancelled && (readCount = fis.read(buffer)) != -1) {
                        fos.write(buffer, 0, readCount);
                    }
                    fos.flush();
                    fos.close();
                    fis.close();
                    if (cancelled) {
                        if (dst.exists())
                            dst.delete();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.closeQuietly(fis, fos);
                    if (dst.exists()) {
                        dst.delete();
                    }
                    return false;
                }
                Log.i(TAG, "stop copyFile");
                return true;
            }
        }
    }

    /**
     * Files that are missing or under 100 bytes are rejected. Otherwise the first byte 0xFF (an
     * MPEG frame sync) or an "ID3" tag header is accepted; a read error yields false.
     */
    private static boolean isMp3File(File file) {
        if (!file.exists() || file.length() < 100) {
            return false;
        }

        boolean isMp3 = false;
        FileInputStream fis = null;
        byte[] buffer = new byte[3];
        try {
            fis = new FileInputStream(file);
            if (fis.read(buffer, 0, buffer.length) != -1) {
                if ((buffer[0] & 0xFF) == 0xFF)// mp3 begin with 0xFF
                    isMp3 = true;
                else if(buffer[0]=='I'&&buffer[1]=='D'&&buffer[2]=='3')
                    isMp3 = true; 
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isMp3;
    }

    /**
     * Mode 1 gives 2 channels, mode 3 gives 1 when extMode is 0 and 2 otherwise, and every other
     * mode gives 1.
     */
    private static int channelsFor(int mode, int extMode) {
        switch (mode) {
            case 1:
                return 2;
            case 3:
                return (extMode == 0) ? 1 : 2;
            default:
                return 1;
        }
    }

    /**
     * Long arithmetic, so large times don't overflow int: 10000 ms at bitrate 128000 gives 10000 *
     * 128000 / 8000 = 160000 bytes.
     */
    private static long msToBytes(int timeMs, long bitrate) {
        return timeMs * bitrate / 8000;
    }

    /**
     * Inverse of msToBytes: 160000 bytes at 128000 gives 10000 ms. run rejects a zero bitrate
     * before calling this, which would divide by zero.
     */
    private static int bytesToMs(long pos, long bitrate) {
        return (int) (pos * 1000 * 8 / bitrate);
    }

    /**
     * Each constructor sets a different start: the first a time range and speed, the second a byte
     * offset. playTimeMs and durationMs are read by seekRelative from other threads; a pauseAtMs
     * of 0 schedules no pause.
     */
    private class PlayThread extends Thread {
        private File file;
        private long totalBytes;
        private long startBytes;
        private int startTimeMs;
        private int playTimeMs;
        private int durationMs;// duration
        private boolean canceled;
        private long bitrate;

        private int sampleRate;
        private int channels;
        
        private int pauseAtMs;
        private float speed = 1.0f;

        PlayThread(File file, long totalBytes, int startTime, int endTime, float speed) {
            super("AudioThread");
            this.file = file;
            this.totalBytes = totalBytes;
            this.startTimeMs = startTime;
            this.pauseAtMs = endTime;
            this.speed = speed;
        }

        PlayThread(File file, long startPos, long totalBytes) {
            this.file = file;
            this.startBytes = startPos;
            this.totalBytes = totalBytes;
        }

        /**
         * Removing pending progress messages keeps stale positions from reaching the listener
         * after the cancel; the flag is checked by the decode loop.
         */
        void cancel() {
            canceled = true;
            handler.removeMessages(MSG_UPDATE_PROGRESS);
        }

        public void run() {
            // Held for the whole run, so a new thread waits until the previous one has released
            // audioTrack, the field they share.
            synchronized (playLock) {

                Log.i(TAG, "***audio thread start****");
                long startPos = this.startBytes;
                int startTimeMs = this.startTimeMs;
                NativeLib decoder = new NativeLib();
                Log.i(TAG, "startPos=" + this.startBytes + ", startTimeMs=" + this.startTimeMs);

                // open file
                int retCode = -1;

                // A file without an MP3 header is reported without being deleted. An exception
                // from init leaves retCode at -1, and an open failure deletes the file, so playUrl
                // will not find it cached again.
                try {
                    boolean isMp3 = isMp3File(file);
                    if (!isMp3) {
                        Log.e(TAG, "invalid file");
                        Message message = handler.obtainMessage(MSG_ERROR);
                        message.obj = "无效的音频文件";
                        handler.sendMessage(message);
                        return;
                    }
                    Log.d(TAG, "file length=" + file.length());
                    retCode = decoder.init(file.getAbsolutePath(), this.startBytes);
                } catch (Exception e) {
                    Log.e(TAG, "can't init NativeMP3Decoder");
                }
                if (retCode == -1) {
                    Log.e(TAG, "can't open file '" + file + "'");
                    Message message = handler.obtainMessage(MSG_ERROR);
                    message.obj = "无法播放文件";
                    handler.sendMessage(message);
                    if (file.exists()) {
                        boolean r = file.delete();
                        if (r)
                            Log.e(TAG, "delete file");
                    }
                    return;
                }

                sampleRate = decoder.getAudioSamplerate();
                channels = channelsFor(decoder.getMode(), decoder.getExtMode());
                bitrate = decoder.getAudioBitrate();

                int currentTime = this.startTimeMs;

                Log.i(TAG, "sampleRate=" + sampleRate + ", bitrate=" + bitrate + ", channels=" + channels);

                // A zero bitrate would make bytesToMs divide by zero, so it is treated as a broken
                // file and deleted.
                if (bitrate == 0) {
                    decoder.closeAudioFile();
                    Message msg = handler.obtainMessage(MSG_ERROR);
                    msg.obj = "播放失败请重试";
                    handler.sendMessage(msg);
                    if (file.exists()) {
                        boolean r = file.delete();
                        if (r)
                            Log.e(TAG, "bitrate = 0, delete file");
                    }
                    return;
                }

                // Duration comes from the expected total bytes, not the current file length, so a
                // growing temp file reports its full duration.
                durationMs = bytesToMs(this.totalBytes, bitrate);
                // A time start is converted to bytes and the decoder reopened there: 60000 ms at
                // 128000 gives 960000 bytes, which must be below the current file length. A byte
                // start is instead converted to a time, used as the base for progress.
                if (startPos == 0 && startTimeMs != 0) {
                    startPos = msToBytes(startTimeMs, bitrate);
                    Log.i(TAG, "startPos=" + startPos);
                    if (startPos >= file.length()) {
                        decoder.closeAudioFile();
                        Message msg = handler.obtainMessage(MSG_ERROR);
                        msg.obj = "文件出错，请重试";
                        handler.sendMessage(msg);
                        if (file.exists()) {
                            boolean r = file.delete();
                            if (r)
                                Log.e(TAG, "file error, delete file");
                        }
                        return;
                    }
                    decoder.closeAudioFile();
                    retCode = decoder.init(file.getAbsolutePath(), startPos);
                    if (retCode == -1) {
                        Log.e(TAG, "can't open file '" + file + "'");
                        Message message = handler.obtainMessage(MSG_ERROR);
                        message.obj = "无法播放文件";
                        handler.sendMessage(message);
                        return;
                    }
                } else {
                    currentTime = bytesToMs(startPos, bitrate);
                    Log.i(TAG, "startTimeMs=" + currentTime);
                }

                try {
                    initAudioTrack(sampleRate, channels);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    decoder.closeAudioFile();
                    Message message = handler.obtainMessage(MSG_ERROR);
                    message.obj = "初始化播放失败";
                    handler.sendMessage(message);
                    return;
                }

                // Sonic is used only for speeds other than 1.0, keeping the pitch and raising the
                // volume by 1.5.
                Sonic sonic = null;
                if (speed != 1.0f) {
                    Log.i(TAG, "init sonic");
                    sonic = new Sonic(sampleRate, channels);
                    sonic.setSpeed(speed);
                    sonic.setPitch(1.0f);
                    sonic.setRate(1.0f);
                    sonic.setVolume(1.5f);
                }

                // Half the track buffer in 16-bit samples, at least 1024; the byte array holds
                // Sonic's output and grows when more is available.
                int size = bufferSize / 2;
                if (size < 1024) {
                    size = 1024;
                }
                short[] buf = new short[size];
                byte[] bytes = new byte[size * 2];
                int samplesNum = 0;

                Log.i(TAG, "start play..., size=" + buf.length);

                Message msgState = handler.obtainMessage(MSG_STATE_CHANGE);
                msgState.arg1 = AudioTrack.PLAYSTATE_PLAYING;
                handler.sendMessage(msgState);

                // Clears any pause left by an earlier thread, then schedules one at pauseAtMs
                // scaled by speed: pauseAtMs 20000, current 5000 and speed 1.5 give a 10000 ms
                // delay.
                handler.removeMessages(MSG_PAUSE);
                if (pauseAtMs > currentTime) {
                    Message message = handler.obtainMessage(MSG_PAUSE);
                    long delay = (long) ((pauseAtMs - currentTime) / speed);
                    Log.i(TAG, "will pause after " + delay);
                    handler.sendMessageDelayed(message, delay);
                }

                // While paused the loop sleeps 100 ms; continue jumps to the loop condition, so a
                // cancel during the pause ends the loop.
                do {
                    if (getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                        try {
                            Log.i(TAG, "paused, sleep 100");
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // The decoder's time is added to the start time to give the position. When the
                    // decoder returns no samples, Sonic is flushed so its buffered audio is still
                    // played.
                    samplesNum = decoder.getAudioBuf(buf, buf.length);
                    int time = decoder.getTime();
                    if (sonic != null) {
                        if (samplesNum > 0) {
                            sonic.writeShortToStream(buf, buf.length);
                        } else {
                            sonic.flushStream();
                        }
                        int outSize = sonic.availableBytes();
                        if (outSize > 0) {
                            if (bytes.length < outSize) {
                                bytes = new byte[outSize];
                            }
                            sonic.readBytesFromStream(bytes, outSize);
                            audioTrack.write(bytes, 0, outSize);
                        }
                    } else {
                        audioTrack.write(buf, 0, buf.length);
                    }
                    playTimeMs = currentTime + time;
                    if (!canceled) {
                        Message msgTime = handler.obtainMessage(MSG_UPDATE_PROGRESS);
                        msgTime.arg1 = playTimeMs;
                        msgTime.arg2 = durationMs;
                        handler.sendMessage(msgTime);
                    }
                } while (!canceled && samplesNum > 0);

                // Releasing and nulling the track makes pause, resume and getPlayState see no
                // track. STOPPED is always posted, but completion only when the thread was not
                // cancelled, so a stop or a new play does not report completion.
                audioTrack.flush();
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
                decoder.closeAudioFile();
                Log.i(TAG, "stop play..., canceled=" + canceled);

                msgState = handler.obtainMessage(MSG_STATE_CHANGE);
                msgState.arg1 = AudioTrack.PLAYSTATE_STOPPED;
                handler.sendMessage(msgState);

                if (!canceled) {
                    Message msgComplete = handler.obtainMessage(MSG_PLAY_COMPLETE);
                    handler.sendMessage(msgComplete);
                }
                Log.i(TAG, "***audio thread end****");
            }
        }
    }

    /**
     * Every callback except focusChange arrives through the handler on the main looper;
     * playStateChange receives AudioTrack PLAYSTATE values, and focusChange is called from the
     * focus listener.
     */
    public interface PlayerListener {
        void playError(String message);

        void playStateChange(int state);

        void playUpdate(int position, int duration);

        void bufferUpdate(int percent);

        void playComplete();

        void focusChange(boolean hasFocus);
    }
}
