/*
 * Captures microphone audio on its own looper thread and streams it to a RecordListener as Opus
 * packets plus either MP3 or raw PCM, with optional volume levels and a voice-activity stop.
 * create builds the handler on a fresh HandlerThread, setup must then supply session, listener and
 * config, and start posts MSG_START. startRecording checks the app key, opens AudioRecord and
 * posts the first MSG_READ; each MSG_READ reschedules itself and calls processFrame, which reads,
 * encodes and reports one frame. MSG_STOP, or any reported error, goes through release, which
 * frees the recorder, VAD and MP3 encoder and quits the thread.
 */
package com.altemex.edu.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedList;

import net.sourceforge.lame.Lame;

public class RecordHandler extends Handler {

    private static final String TAG = "RecordSDK-BGT"; //background thread
    public static final int MSG_START = 1;
    public static final int MSG_STOP = 2;
    public static final int MSG_READ = 3;
    /**
     * frameSize is the number of bytes read per tick at 32000 bytes per second: 200 * 32000 / 1000
     * = 6400. It is computed once when the class loads, so assigning readIntervalMs later changes
     * the tick period but not the frame size.
     */
    public static int readIntervalMs = 200;
    public static int frameSize = readIntervalMs * 32000 / 1000;

    /**
     * Zeros used to pad a frame when a read fails; its length is fixed at frameSize as computed at
     * class load.
     */
    static final byte[] silence = new byte[frameSize];
    private HandlerThread thread;
    /**
     * startRecording refuses to record unless the config's app key equals this value exactly.
     */
    public String expectedAppKey = "YOUR_APP_KEY";
    /**
     * Set by the first frame read in full, so onStarted fires once and release delivers the MP3
     * tail only after recording really began.
     */
    private boolean started = false;
    OpusEncoder opusEncoder = new OpusEncoder();
    private OpusEncoder.VoiceActivityDetector vad;
    private RecordSession session;
    private int vadHeadTimeout, vadTailTimeout;
    RecordSdk.RecordConfig config;
    private Recorder.RecordListener listener;
    AudioRecord audioRecord;
    long lastReadTime;
    /**
     * Stays -1 unless startRecording reads the id from the AudioRecord; passed to onStarted.
     */
    int audioSessionId = -1;
    /**
     * Counts down on each read that returns only zero bytes; the first read with any non-zero byte
     * sets it to -1, which turns the check off for the rest of the session.
     */
    int silenceCheckCount = 5;
    /**
     * Shared by all frames and only ever lowered: the first two failing reads are padded with
     * silence and the third throws.
     */
    int readRetriesLeft = 3;
    /**
     * Ordinal of the Recorder.StopReason passed to onVadEnd; it stays 0 (UserAction) unless the
     * VAD asked to stop.
     */
    private int vadResult;


    /**
     * Starts a dedicated HandlerThread and binds the handler to its looper, so every message and
     * all recording work run on that thread; release quits it.
     */
    public static RecordHandler create() {
        HandlerThread thread = new HandlerThread("RecordSDK-bgThread");
        thread.start();
        RecordHandler handler = new RecordHandler(thread.getLooper());
        handler.thread = thread;
        return handler;
    }

    RecordHandler(Looper looper) {
        super(looper);
    }

    /**
     * Must run before start, since the message handlers read the config, listener and session
     * stored here. A VAD init failure is reported as -1003 and an MP3 encoder init failure as
     * -1005; either report goes through reportError, which also calls release and quits the
     * thread.
     */
    public void setup(RecordSession session,
                      boolean vadEnabled,
                      int vadHeadTimeout,
                      int vadTailTimeout,
                      Recorder.RecordListener listener, RecordSdk.RecordConfig config) {
        this.session = session;
        this.vadTailTimeout = vadTailTimeout;
        this.vadHeadTimeout = vadHeadTimeout;
        this.config = config;
        this.listener = listener;
        if (vadEnabled) {
            try {
                vad = new OpusEncoder.VoiceActivityDetector(this.vadHeadTimeout, this.vadTailTimeout);
            } catch (OpusEncoder.VadInitException e) {
                e.printStackTrace();
                RecordError recordError = new RecordError(RecordError.ErrorSource.Device, -1003, new RuntimeException("init vad Error"));
                reportError(recordError, e);
            }
        }
        if (config.isMp3Enabled()) {
            // The sample rate and one channel match the AudioRecord settings in startRecording.
            if (Lame.initializeEncoder(OpusEncoder.SAMPLE_RATE, 1) != 0) {
                Log.e(TAG, "can not initialize mp3 encoder. give up, use pcm instead");
                Throwable cause = new Throwable("can not initialize mp3 encoder. give up, use pcm instead");
                RecordError recordError = new RecordError(RecordError.ErrorSource.Device, -1005, new RuntimeException("can not initialize mp3 encoder. give up, use pcm instead"));
                reportError(recordError, cause);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START: {
                startRecording();
                break;
            }
            case MSG_READ: {
                // Posting the next read before processing keeps reads on a fixed 200 ms schedule
                // however long encoding takes.
                sendEmptyMessageDelayed(MSG_READ, readIntervalMs);
                processFrame();
                break;
            }
            case MSG_STOP: {
                // The pending read is dropped before the recorder is released; onVadEnd then
                // reports vadResult, which is the VAD's reason when processFrame queued the stop
                // and otherwise 0 (UserAction).
                removeMessages(MSG_READ);
                release();
                listener.onVadEnd(session, vadResult);
                break;
            }
        }
    }

    /**
     * Returns false after reporting -1004 for an empty or mismatched app key, or -1001 for any
     * failure opening or starting the recorder; only success queues the first MSG_READ.
     */
    private boolean startRecording() {
        if (TextUtils.isEmpty(config.getAppKey())) {
            RecordError recordError = new RecordError(RecordError.ErrorSource.Server, -1004, new RuntimeException("no appkey"));
            reportError(recordError, new Throwable("no appkey"));
            return false;
        }
        if (!config.getAppKey().equals(expectedAppKey)) {
            RecordError recordError = new RecordError(RecordError.ErrorSource.Server, -1004, new RuntimeException("appkey error"));
            reportError(recordError, new Throwable("appkey error"));
            return false;
        }
        try {
            // 16-bit mono input with a 32000-byte internal buffer, five times one 6400-byte frame.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.DEFAULT,
                    OpusEncoder.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    32000);
            int retryTimes = 2;
            // Waits at most 2 × 50 ms for the recorder to initialize, then starts it whatever the
            // state; an uninitialized AudioRecord throws IllegalStateException from
            // startRecording, which is caught below as -1001.
            while (audioRecord.getState() != AudioRecord.STATE_INITIALIZED && retryTimes > 0) {
                Thread.sleep(50);
                retryTimes--;
            }
            audioRecord.startRecording();
            this.audioSessionId = -1;
            try {
                // The session id is read by reflection and only on API 16 and up; any failure
                // there aborts the start with -1001.
                if (audioRecord != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.audioSessionId = (Integer) audioRecord.getClass().getDeclaredMethod("getAudioSessionId").invoke(audioRecord);
                }
            } catch (Exception e) {
                RecordError recordError = new RecordError(RecordError.ErrorSource.Device, -1001, e);
                reportError(recordError, e);
                return false;
            }
        } catch (IllegalStateException e) {
            RecordError recordError = new RecordError(RecordError.ErrorSource.Device, -1001, e);
            reportError(recordError, e);
            return false;
        } catch (Exception e) {
            RecordError recordError = new RecordError(RecordError.ErrorSource.Device, -1001, e);
            reportError(recordError, e);
            return false;
        }
        sendEmptyMessage(MSG_READ);
        return true;
    }

    /**
     * Fills buffer completely, looping because a read may return fewer bytes than asked. Failed
     * reads (ret <= 0) are padded with silence until readRetriesLeft runs out, and five all-zero
     * reads before any non-zero byte end the session; both cases throw RecordException with -1002,
     * and any other exception is wrapped the same way.
     */
    boolean readFrame(byte[] buffer) throws RecordException {
        AudioRecord ar = audioRecord;
        int remaining = buffer.length;
        while (remaining > 0) {
            try {
                int ret = ar.read(buffer, buffer.length - remaining, remaining);
                if (ret <= 0) {
                    if (readRetriesLeft > 0) {
                        readRetriesLeft--;
                    }
                    if (readRetriesLeft <= 0) {
                        RecordError recordError = new RecordError(RecordError.ErrorSource.Device, -1002, new RuntimeException("read returns " + ret));
                        throw new RecordException(recordError);
                    } else {
                        if (ret == AudioRecord.ERROR_INVALID_OPERATION) {
                            ar.getState();
                            ar.getRecordingState();
                        }
                        // the rest of the frame is filled with silence
                        System.arraycopy(silence, 0, buffer, buffer.length - remaining, remaining);
                        // Counting the padding as read lets remaining reach 0 and end the loop.
                        ret = remaining;
                    }
                }

                // a microphone that keeps delivering only zeros is treated as broken
                if (silenceCheckCount > 0) {
                    boolean allzero = true;
                    // Only the bytes this read added are checked, from the current offset for ret
                    // bytes; padding counts as all zero.
                    for (int i = buffer.length - remaining; i < buffer.length - remaining + ret; i++) {
                        if (buffer[i] != 0) {
                            allzero = false;
                            break;
                        }
                    }
                    if (!allzero) {
                        silenceCheckCount = -1;
                    } else {
                        silenceCheckCount--;
                        if (silenceCheckCount == 0) {
                            RecordError recordError = new RecordError(RecordError.ErrorSource.Device, -1002, new RuntimeException("all zero data from microphone"));
                            throw new RecordException(recordError);
                        }
                    }
                }
                remaining -= ret;
            } catch (RecordException e) {
                throw e;
            } catch (Exception e) {
                RecordError recordError = new RecordError(RecordError.ErrorSource.Device, -1002, e);
                throw new RecordException(recordError);
            }
        }
        lastReadTime = System.currentTimeMillis();

        return false;
    }

    /**
     * Called once per tick on the handler thread. A RecordException from reading is passed to
     * reportError, which releases everything and quits the looper, so no later frame is processed.
     */
    void processFrame() {
        try {
            // 6400 bytes by default, which encodeOpus splits into 10 chunks of
            // OpusEncoder.CHUNK_BYTES.
            byte[] buffer = new byte[frameSize];
            readFrame(buffer);
            if (!started) {
                listener.onStarted(session, audioSessionId);
                started = true;
            }
            byte[] opusData = encodeOpus(buffer);
            // With MP3 on, the listener gets Opus plus MP3, and onData is called only when the MP3
            // encoder returned at least one byte; otherwise the raw PCM frame goes in the mp3Data
            // slot.
            if (config.isMp3Enabled()) {
                byte[] mp3Data = encodeMp3(buffer);
                if (mp3Data != null && mp3Data.length > 0) {
                    listener.onData(session, opusData, mp3Data);
                } else {
                    Log.e(TAG, "mp3 encoder error:");
                }
            } else {
                listener.onData(session, opusData, buffer);
            }
            if (config.isVolumeEnabled()) {
                int volume = computeVolume(buffer, buffer.length);
                listener.onVolume(session, volume);
            }
            // A NO_VOICE or VOICE_END result records the reason and queues MSG_STOP; the next
            // MSG_READ, already posted, is removed when MSG_STOP is handled.
            if (vad != null) {
                int vadStatus = vad.process(buffer, buffer.length);
                // CONTINUE keeps recording.
                switch (vadStatus) {
                    case OpusEncoder.VoiceActivityDetector.NO_VOICE:
                        vadResult = Recorder.StopReason.NoVoice.ordinal();
                        sendEmptyMessage(MSG_STOP);
                        break;
                    case OpusEncoder.VoiceActivityDetector.VOICE_END:
                        vadResult = Recorder.StopReason.VoiceEnd.ordinal();
                        sendEmptyMessage(MSG_STOP);
                        break;
                }
            }
        } catch (RecordException e) {
            e.printStackTrace();
            RecordError error = e.getError();
            reportError(error, error.cause);
        }
    }


    /**
     * Output buffer shared by encodeMp3 and flushMp3; each call copies its result out into a new
     * array.
     */
    private final byte[] mp3Buffer = new byte[10240];

    /**
     * The same mono samples are passed as both left and right input, and the sample count is bytes
     * / 2, e.g. 3200 samples for a 6400-byte frame. Returns null on a negative encoder result,
     * otherwise a copy sized to the bytes produced, which may be zero.
     */
    public byte[] encodeMp3(byte[] buffer) {
        int encodedBytes = Lame.encode(buffer, buffer, buffer.length / 2, mp3Buffer, mp3Buffer.length);

        byte mp3Data[];
        if (encodedBytes < 0) {
            Log.e(TAG, "mp3 encoder error:" + encodedBytes);
            mp3Data = null;
        } else {
            mp3Data = new byte[encodedBytes];
            System.arraycopy(mp3Buffer, 0, mp3Data, 0, encodedBytes);
        }
        return mp3Data;
    }

    /**
     * Drains the encoder's remaining bytes and then closes it, so it must be the last MP3 call;
     * errors yield an empty array rather than null.
     */
    public byte[] flushMp3() {
        int encodedBytes = Lame.flushEncoder(mp3Buffer, mp3Buffer.length);
        Lame.closeEncoder();
        byte mp3Data[];
        if (encodedBytes < 0) {
            Log.e(TAG, "flush mp3 encoder error:" + encodedBytes);
            mp3Data = new byte[0];
        } else {
            mp3Data = new byte[encodedBytes];
            System.arraycopy(mp3Buffer, 0, mp3Data, 0, encodedBytes);
        }
        return mp3Data;
    }


    /**
     * Reads little-endian 16-bit samples, takes the sum of squares divided by size minus the
     * squared mean (size counts bytes, not samples), raises that to the power 0.2, doubles it and
     * clamps to 0..100. All-zero input gives 0; a value of 1e10 there gives 100 × 2 = 200, clamped
     * to 100.
     */
    private static int computeVolume(byte[] pcmBuffer, int size) {
        float total = 0, totalSquares = 0;
        for (int i = 0; i < size && i + 1 < size; i += 2) {
            short sample = (short) ((pcmBuffer[i] & 0xff) + ((pcmBuffer[i + 1] & 0xff) << 8));
            total += sample;
            totalSquares += sample * sample;
        }
        int ret = (int) (Math.pow(totalSquares / size - (total / size) * (total / size), 0.2f) * 2);
        return ret >= 0 ? (ret <= 100 ? ret : 100) : 0;
    }

    // each 640-byte PCM chunk becomes a 2-byte little-endian length followed by its Opus packet
    public byte[] encodeOpus(final byte[] pcmBuffer) {
        assert pcmBuffer.length % OpusEncoder.CHUNK_BYTES == 0;

        // Each packet is encoded into the 1024-byte opusFrame scratch buffer and copied with its
        // header, then all are joined in order. Example: a 40-byte packet becomes 0x28 0x00
        // followed by its 40 bytes, and ten such chunks give 420 bytes.
        int totalLength = 0;
        LinkedList<byte[]> frames = new LinkedList<>();
        final byte[] opusFrame = new byte[1024];
        final byte[] buf = new byte[OpusEncoder.CHUNK_BYTES];
        for (int i = 0; i < pcmBuffer.length; i += OpusEncoder.CHUNK_BYTES) {
            System.arraycopy(pcmBuffer, i, buf, 0, OpusEncoder.CHUNK_BYTES);
            int size = opusEncoder.encode(buf, opusFrame);
            byte[] buffer = new byte[size + 2];
            buffer[0] = (byte) (size & 0xff);
            buffer[1] = (byte) ((size & 0xff00) >> 8);
            System.arraycopy(opusFrame, 0, buffer, 2, size);
            totalLength += buffer.length;
            frames.add(buffer);

        }
        byte[] buffer = new byte[totalLength];
        int pos = 0;
        for (int i = 0; i < frames.size(); i++) {
            System.arraycopy(frames.get(i), 0, buffer, pos, frames.get(i).length);
            pos += frames.get(i).length;
        }
        return buffer;
    }


    /**
     * start and stop only post a message, so they may be called from any thread; the work happens
     * later on the handler thread.
     */
    public void start() {
        sendEmptyMessage(MSG_START);
    }

    public void stop() {
        sendEmptyMessage(MSG_STOP);
    }

    /**
     * Errors from stopping or releasing the recorder are ignored so the remaining cleanup steps
     * still run.
     */
    private void release() {
        try {
            audioRecord.stop();
        } catch (Exception e) {
            // ignore
        }
        try {
            audioRecord.release();
        } catch (Exception e) {
            // ignore
        }
        if (vad != null) {
            vad.release();
            vad = null;
        }
        // The MP3 tail is flushed even if recording never started, but it is delivered, with an
        // empty Opus array, only after a started session.
        if (config.isMp3Enabled()) {
            try {
                byte[] mp3Data = flushMp3();
                // the last bytes of the MP3 that the frames delivered began
                if (started && mp3Data.length > 0) {
                    listener.onData(session, new byte[0], mp3Data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        audioRecord = null;
        // Quitting the looper discards any queued messages, so nothing more runs on this handler.
        thread.quit();
    }

    /**
     * Logs, notifies onError and then releases, so a reported error ends the session.
     */
    private void reportError(RecordError error, Throwable cause) {
        Log.e(TAG, "error", cause);
        listener.onError(session, error);
        release();
    }
}
