/*
 * Exercises AudioRecorder against Robolectric's ShadowAudioRecord, whose source is replaced by a
 * fake microphone that sleeps in proportion to the bytes requested and fills them with a square
 * wave. A listener completes a future with "finished <duration>" or "error <code>", and the tests
 * wait on that future. The cases cover stopping at the maximum duration, writing only the byte
 * count a read reports, ending early through getDuration, and the error codes for a failing read
 * and an unusable directory.
 */
package com.pelbelor.fep.aphone.util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    /**
     * Completed by whichever listener callback fires first; CompletableFuture ignores any later
     * completion.
     */
    private final CompletableFuture<String> result = new CompletableFuture<>();
    private final AudioRecorder recorder = new AudioRecorder();
    /**
     * Each test instance gets its own temporary directory, so the output files of different tests
     * never collide.
     */
    private final File dir = Files.createTempDirectory("rec").toFile();

    public AudioRecorderTest() throws Exception {
        recorder.setListener(new AudioRecorder.RecordListener() {
            public void onRecordFinished(long duration) {
                result.complete("finished " + duration);
            }

            public void onRecordError(int code) {
                result.complete("error " + code);
            }
        });
    }

    /** A microphone at ten times real time: a loud square wave, or the given read result. */
    private static void microphone(int readResult) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // One millisecond of sleep per 320 bytes requested, and at least 1 ms per
                    // call.
                    Thread.sleep(Math.max(1, size / 320));
                } catch (InterruptedException ignored) {
                }
                // Sets only the high byte of each little-endian sample to ±0x20 and flips the sign
                // every 32 bytes, that is every 16 samples, which gives a loud square wave.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i + 1] = (byte) ((i / 32) % 2 == 0 ? 0x20 : -0x20);
                }
                // A readResult of 0 reports a full read; any other value is returned as it is, so
                // 798 gives short reads and -3 a failed one.
                return readResult == 0 ? size : readResult;
            }
        });
    }

    @After
    public void tearDown() {
        // The source is static, so it is cleared to keep one test's microphone out of the next.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsToTheFileUntilTheMaxDuration() throws Exception {
        microphone(0);
        recorder.startRecording(dir.getPath(), "a.pcm", 1000);
        double volume = 0;
        // Samples getVolumeLevel every 5 ms while recording and keeps the peak value.
        while (!result.isDone()) {
            volume = Math.max(volume, recorder.getVolumeLevel());
            Thread.sleep(5);
        }
        assertTrue(volume > 50);
        assertEquals("finished 1000", result.get());
        // Only the length is checked, since the file holds the raw samples the fake microphone
        // produced.
        assertTrue(new File(dir, "a.pcm").length() > 4000);
    }

    @Test
    public void writesOnlyTheBytesRead() throws Exception {
        microphone(798);
        recorder.startRecording(dir.getPath(), "e.pcm", 300);
        assertEquals("finished 300", result.get(5, TimeUnit.SECONDS));
        long length = new File(dir, "e.pcm").length();
        // Every read returns 798 bytes, so a length that is a multiple of 798 shows the recorder
        // writes the returned count and not the buffer size.
        assertTrue(length > 0 && length % 798 == 0);
    }

    @Test
    public void getDurationFinishesEarly() throws Exception {
        microphone(0);
        recorder.startRecording(dir.getPath(), "b.pcm", 10000);
        while (!recorder.isRecording()) {
            Thread.sleep(5);
        }
        Thread.sleep(300);
        // The test expects getDuration to end the recording, with the finish callback reporting
        // this same value.
        long duration = recorder.getDuration();
        assertTrue(duration >= 300 && duration < 10000);
        assertEquals("finished " + duration, result.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void reportsErrorsByCode() throws Exception {
        microphone(-3);
        recorder.startRecording(dir.getPath(), "c.pcm", 10000);
        // A read returning -3 surfaces as error -1; below, an output directory that is really a
        // regular file surfaces as error 0.
        assertEquals("error -1", result.get(5, TimeUnit.SECONDS));

        File notADirectory = new File(dir, "file");
        Files.write(notADirectory.toPath(), new byte[1]);
        // A fresh instance gives the second case its own recorder and future, because this test's
        // future is already completed.
        AudioRecorderTest second = new AudioRecorderTest();
        second.recorder.startRecording(notADirectory.getPath(), "d.pcm", 10000);
        assertEquals("error 0", second.result.get(5, TimeUnit.SECONDS));
    }
}
