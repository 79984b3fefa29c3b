package com.altemex.edu.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A recording try under Robolectric. No key is made for the app key check, so the try begins
 * behind it: the session and its handler are joined as RecordSession.open joins them, then the
 * handler does what startRecording does once the key is accepted (open the AudioRecord, start the
 * read loop). The microphone is Robolectric's ShadowAudioRecord fed from a PCM array.
 */
public class RecordTry implements Recorder.RecordListener {
    public final List<byte[]> opusFrames = new ArrayList<>();
    public final ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
    public final List<Integer> volumes = new ArrayList<>();
    public volatile Integer stopReason;
    public volatile RecordError error;
    public volatile boolean started;
    final CountDownLatch ended = new CountDownLatch(1);
    private Looper looper;

    /** 16 kHz mono 16-bit little-endian PCM; the microphone gives silence after its end. */
    public static void microphone(final byte[] pcm) {
        microphone(pcm, 0);
    }

    /** As above, its first failedReads reads failing with ERROR_INVALID_OPERATION. */
    public static void microphone(final byte[] pcm, final int failedReads) {
        final int[] position = {0, failedReads};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (position[1]-- > 0) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                int n = Math.max(0, Math.min(size, pcm.length - position[0]));
                System.arraycopy(pcm, position[0], data, offset, n);
                java.util.Arrays.fill(data, offset + n, offset + size, (byte) 0);
                position[0] += n;
                return size;
            }
        });
    }

    public RecordSession openBehindKeyCheck(RecordSdk.RecordConfig config) throws Exception {
        Constructor<RecordSession> constructor = RecordSession.class.getDeclaredConstructor(RecordSdk.RecordConfig.class, Recorder.RecordListener.class);
        constructor.setAccessible(true);
        RecordSession session = constructor.newInstance(config, this);
        final RecordHandler handler = RecordHandler.create();
        looper = handler.getLooper();
        Field field = RecordSession.class.getDeclaredField("handler");
        field.setAccessible(true);
        field.set(session, handler);
        handler.setup(session, config.isVadEnabled(), config.getVadHeadTimeout(), config.getVadTailTimeout(), this, config);
        handler.post(() -> {
            handler.audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 32000);
            handler.audioRecord.startRecording();
            handler.sendEmptyMessage(RecordHandler.MSG_READ);
        });
        return session;
    }

    /**
     * Moves the clock read by read, each time after the handler's thread has done what was due,
     * until the session ends; false if it did not within maxMs.
     */
    public boolean awaitEnd(long maxMs) throws InterruptedException {
        for (long ms = 0; looper != null && ms <= maxMs && ended.getCount() > 0; ms += RecordHandler.readIntervalMs) {
            try {
                shadowOf(looper).idle();
            } catch (RuntimeException e) {
                // the session ended and its thread quit
            }
            if (ended.getCount() > 0) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(RecordHandler.readIntervalMs));
            }
        }
        return ended.await(2, TimeUnit.SECONDS);
    }

    @Override
    public void onStarted(Recorder session, int audioSessionId) {
        started = true;
    }

    @Override
    public void onError(Recorder session, RecordError error) {
        this.error = error;
        ended.countDown();
    }

    @Override
    public synchronized void onData(Recorder session, byte[] opusData, byte[] mp3Data) {
        opusFrames.add(opusData);
        mp3.write(mp3Data, 0, mp3Data.length);
    }

    @Override
    public void onVadEnd(Recorder session, int vadStopResult) {
        stopReason = vadStopResult;
        ended.countDown();
    }

    @Override
    public synchronized void onVolume(Recorder session, int volume) {
        volumes.add(volume);
    }

    /** A 440 Hz tone of the given length and amplitude, 16 kHz mono 16-bit little-endian. */
    public static byte[] tone(int ms, int amplitude) {
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }
}
