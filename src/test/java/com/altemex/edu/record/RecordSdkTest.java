/*
 * Drives the recorder end to end under Robolectric with a microphone fed from a PCM array. Each
 * test builds a config with VAD head and tail timeouts and starts a session, mostly past the app
 * key check through RecordTry. It then steps the clock until the session ends and checks the stop
 * reason, the error, and the Opus, MP3 or PCM bytes and volumes sent to the listener. One test
 * instead reads a RecordStore's Opus frames back through its OpusInputStream.
 */
package com.altemex.edu.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordSdkTest {

    private static RecordSdk.RecordConfig config(int headMs, int tailMs) {
        RecordSdk.RecordConfig config = new RecordSdk.RecordConfig();
        config.setVadHeadTimeout(headMs);
        config.setVadTailTimeout(tailMs);
        return config;
    }

    /** Counts the packets of one onData Opus block, checking the 2-byte length framing. */
    private static int opusPackets(byte[] block) {
        int packets = 0;
        // Each packet is a 2-byte little-endian length followed by that many bytes. For example,
        // the block 03 00 a b c 01 00 d gives sizes 3 then 1 and moves pos to 5 then 8, so it
        // counts 2 packets; an empty block counts 0.
        for (int pos = 0; pos < block.length; packets++) {
            int size = (block[pos] & 0xff) | ((block[pos + 1] & 0xff) << 8);
            assertTrue(size > 0);
            pos += 2 + size;
            assertTrue(pos <= block.length);
        }
        return packets;
    }

    @Test
    public void voiceThenSilenceDeliversOpusAndMp3AndEndsByVad() throws Exception {
        RecordTry recording = new RecordTry();
        // Plays 1000 ms of tone and then zeros; the voice starts well inside the 2000 ms head
        // timeout, so the 600 ms tail timeout must end the session.
        RecordTry.microphone(RecordTry.tone(1000, 8000));
        recording.openBehindKeyCheck(config(2000, 600));

        assertTrue(recording.awaitEnd(10000));
        assertEquals(null, recording.error);
        assertTrue(recording.started);
        assertEquals(Recorder.StopReason.VoiceEnd.ordinal(), (int) recording.stopReason);
        // 1000 ms of voice then more than 600 ms of silence: 9 or more frames of 200 ms
        assertTrue(recording.opusFrames.size() >= 9);
        // Every block but the last must hold exactly 10 packets; the last block is checked on its
        // own below.
        for (byte[] block : recording.opusFrames.subList(0, recording.opusFrames.size() - 1)) {
            assertEquals(10, opusPackets(block));
        }
        // the last onData carries the MP3 encoder's flushed bytes alone
        assertEquals(0, recording.opusFrames.get(recording.opusFrames.size() - 1).length);
        byte[] mp3 = recording.mp3.toByteArray();
        assertTrue(mp3.length > 1000);
        // The first two bytes must form an MPEG audio frame sync: 0xff, then a byte with its top
        // three bits set.
        assertEquals(0xff, mp3[0] & 0xff);
        assertEquals(0xe0, mp3[1] & 0xe0);
        // The volume reported during the tone must exceed 20, and the last one, taken from the
        // silent tail, must be lower.
        assertTrue(recording.volumes.get(0) > 20);
        assertTrue(recording.volumes.get(recording.volumes.size() - 1) < recording.volumes.get(0));
    }

    @Test
    public void quietMicrophoneEndsWithNoVoiceAtHeadTimeout() throws Exception {
        RecordTry recording = new RecordTry();
        // The test expects amplitude 30 to count as no voice, so the 1000 ms head timeout ends the
        // session with NoVoice.
        RecordTry.microphone(RecordTry.tone(5000, 30));
        RecordSdk.RecordConfig config = config(1000, 600);
        config.setMp3Enabled(false);
        recording.openBehindKeyCheck(config);

        assertTrue(recording.awaitEnd(10000));
        assertEquals(Recorder.StopReason.NoVoice.ordinal(), (int) recording.stopReason);
        // 1000 ms of head timeout at 200 ms a frame gives 5 onData calls.
        assertEquals(5, recording.opusFrames.size());
        // without MP3 the second argument is the raw PCM frame
        assertEquals(5 * RecordHandler.frameSize, recording.mp3.size());
    }

    @Test
    public void failedReadsFillTheFrameWithSilenceAndRecordingGoesOn() throws Exception {
        RecordTry recording = new RecordTry();
        // The first 2 reads return ERROR_INVALID_OPERATION, yet the session must still end by VAD
        // with no onError.
        RecordTry.microphone(RecordTry.tone(1000, 8000), 2);
        recording.openBehindKeyCheck(config(2000, 600));

        assertTrue(recording.awaitEnd(10000));
        assertEquals(null, recording.error);
        assertEquals(Recorder.StopReason.VoiceEnd.ordinal(), (int) recording.stopReason);
    }

    @Test
    public void wrongOrMissingAppKeyIsRefused() throws Exception {
        for (String key : new String[]{null, "not-the-key"}) {
            RecordTry recording = new RecordTry();
            RecordSdk.RecordConfig config = config(1000, 1000);
            config.setAppKey(key);
            // RecordSdk.start goes through the app key check. No looper is set on this RecordTry,
            // so awaitEnd only waits on its latch in real time.
            RecordSdk.start(RuntimeEnvironment.getApplication(), config, recording);

            assertTrue(recording.awaitEnd(2000));
            assertEquals(-1004, recording.error.code);
            assertTrue(recording.opusFrames.isEmpty());
        }
    }

    @Test
    public void allZeroMicrophoneIsAnError() throws Exception {
        RecordTry recording = new RecordTry();
        // An empty array makes every read all zeros. Both timeouts are 5000 ms, so the expected
        // end is error -1002 from the Device source, not a VAD end.
        RecordTry.microphone(new byte[0]);
        recording.openBehindKeyCheck(config(5000, 5000));

        assertTrue(recording.awaitEnd(5000));
        assertEquals(-1002, recording.error.code);
        assertEquals(RecordError.ErrorSource.Device, recording.error.source);
    }

    @Test
    public void opusStreamReadsWholeFramesThenBytesToItsEnd() throws Exception {
        RecordStore store = new RecordStore();
        // 100 ms of PCM is 3200 bytes at 16 kHz with 2 bytes a sample, which the store splits into
        // 5 frames.
        store.opusStore.append(RecordTry.tone(100, 8000));
        assertEquals(5, store.opusStore.getFrameCount());
        byte[] first = store.opusStore.getFrame(0, RecordStore.StorageMode.offline);
        byte[] second = store.opusStore.getFrame(1, RecordStore.StorageMode.offline);

        InputStream in = store.opusStore.new OpusInputStream(RecordStore.StorageMode.offline);
        assertEquals(store.opusStore.getTotalBytes(), in.available());
        // The buffer is one byte short of the first two frames, so the bulk read returns only the
        // first frame, because the second does not fit whole.
        byte[] buffer = new byte[first.length + second.length - 1];
        assertEquals(first.length, in.read(buffer, 0, buffer.length));
        // Single-byte reads then step into the second frame, returning its bytes 0 and 1.
        assertEquals(second[0] & 0xff, in.read());
        assertEquals(1, in.read(buffer, 0, 1));
        assertEquals(second[1], buffer[0]);
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) > 0) {
            rest.write(buffer, 0, n);
        }
        // Draining must return everything except the first frame and the 2 bytes already read;
        // after that the stream reports available 0 and -1 from both read forms.
        assertEquals(store.opusStore.getTotalBytes() - first.length - 2, rest.size());
        assertEquals(0, in.available());
        assertEquals(-1, in.read(buffer, 0, buffer.length));
        assertEquals(-1, in.read());
        store.release();
    }
}
