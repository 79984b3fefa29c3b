/*
 * Builds synthetic audio in memory, a stereo 22.05 kHz WAV background and 16 kHz mono MP3
 * recordings encoded with jump3r's LAME encoder, and runs DubbingRun.dub to mix the recordings
 * into the background at given times. The output is checked for an ID3 tag carrying both strings
 * as UTF-16. It is then decoded with AudioDecoder and measured by RMS over time windows: quiet
 * where only the background plays, loud where a recording was placed. A second test passes a
 * truncated recording next to a good one and expects dub to still succeed.
 */
package com.pelbelor.fep.aphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbelor.fep.aphone.storage.GiftImageHelper;
import com.pelbelor.fep.aphone.util.audio.AudioDecoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;
import run.DubbingRun;

@RunWith(RobolectricTestRunner.class)
public class DubbingTaskBinderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A sine tone, 16-bit little-endian, the same on each channel. */
    private static byte[] tone(int rate, int channels, int ms, int amplitude, int hz) {
        // Bytes = samples per channel × channels × 2; for example 22050 Hz, 2 channels and 3000 ms
        // give 66150 × 2 × 2 = 264600 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(rate * ms / 1000 * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            // i / channels is the frame index, so both shorts of a stereo frame get the same
            // value; the amplitude bounds each sample, 1000 for the background and 8000 for the
            // recordings.
            pcm.putShort((short) (amplitude * Math.sin(2 * Math.PI * hz * (i / channels) / rate)));
        }
        return pcm.array();
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] wav(byte[] pcm, int rate, int channels) {
        // A 44-byte PCM header: the RIFF size is 36 plus the data length, format 1 is PCM, the
        // byte rate is rate × channels × 2, and the block alignment is channels × 2.
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
        return wav.array();
    }

    /** A recording as the recording SDK makes them: 16 kHz mono MP3. */
    private static byte[] mp3(byte[] pcm) {
        // Input is 16 kHz, 16-bit, mono, signed, little-endian, encoded at a 32 kbps constant
        // bitrate because VBR is false.
        LameEncoder lame = new LameEncoder(new AudioFormat(16000, 16, 1, true, false), 32,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] mp3 = new byte[lame.getMP3BufferSize()];
        // Feeds the PCM in chunks of at most the encoder's input buffer size; the last chunk takes
        // whatever bytes remain.
        for (int offset = 0; offset < pcm.length; offset += lame.getPCMBufferSize()) {
            out.write(mp3, 0, lame.encodeBuffer(pcm, offset, Math.min(lame.getPCMBufferSize(), pcm.length - offset), mp3));
        }
        // encodeFinish flushes the frames still buffered in the encoder; without it, the end of
        // the tone would be missing.
        out.write(mp3, 0, lame.encodeFinish(mp3));
        return out.toByteArray();
    }

    private static double rms(byte[] pcm, int fromMs, int toMs) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        // Converts milliseconds to sample indices at the decoder's rate and reads the short at
        // byte 2i, so the decoded PCM is treated as a single 16-bit channel.
        int from = fromMs * AudioDecoder.SAMPLE_RATE / 1000, to = toMs * AudioDecoder.SAMPLE_RATE / 1000;
        for (int i = from; i < to; i++) {
            sum += Math.pow(samples.getShort(2 * i), 2);
        }
        return Math.sqrt(sum / (to - from));
    }

    @Test
    public void dubsTwoRecordingsAtTheirTimesIntoTheBackgroundAndTagsTheResult() throws Exception {
        File background = file("music.wav", wav(tone(22050, 2, 3000, 1000, 220), 22050, 2));
        File first = file("a.mp3", mp3(tone(16000, 1, 500, 8000, 1000)));
        File second = file("b.mp3", mp3(tone(16000, 1, 500, 8000, 1000)));
        File out = new File(folder.getRoot(), "dubbing.mp3");
        // Each entry is a path, then @ and + with two time values, written once as SRT-style
        // timestamps and once as plain seconds; the RMS windows below expect the 500 ms tones to
        // sound around 0.5–1.0 s and 2.0–2.5 s.
        assertTrue(DubbingRun.dub(background, new String[]{first + "@00:00:00,500+00:00:00,700", second + "@2+0.7"},
                "配音", "Lily", out));

        // ISO-8859-1 maps each byte to exactly one char, and the UTF-16 strings are converted the
        // same way, so contains() searches for their raw bytes.
        String tag = new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").substring(0, 80);
        assertTrue(tag.startsWith("ID3") && tag.contains(new String("配音".getBytes("UTF-16"), "ISO-8859-1"))
                && tag.contains(new String("Lily".getBytes("UTF-16"), "ISO-8859-1")));
        AudioDecoder.create(out.getPath()).decodeTo(out + ".pcm");
        byte[] pcm = Files.readAllBytes(new File(out + ".pcm").toPath());
        // Duration in ms = bytes / 2 × 1000 / rate; the expected 3000 ± 100 is the background's
        // length, so the recordings do not lengthen the output.
        assertEquals(3000, pcm.length / 2 * 1000 / AudioDecoder.SAMPLE_RATE, 100);
        // A sine's RMS is its amplitude / √2, so the 1000-amplitude background gives about 707,
        // which stays under 1000 where no recording plays.
        assertTrue(rms(pcm, 0, 400) < 1000 && rms(pcm, 1300, 1800) < 1000 && rms(pcm, 2700, 3000) < 1000);
        // The 8000-amplitude recordings give about 5657 before mixing, well above 4000 inside the
        // windows where they were placed.
        assertTrue(rms(pcm, 650, 950) > 4000 && rms(pcm, 2150, 2450) > 4000);
        // stop() deletes the decoded background and the intermediate AAC.
        String music = GiftImageHelper.getResourcePath(1) + "music.wav";
        assertFalse(new File(music + "ing.pcm").exists() || new File(music + ".aac").exists());
    }

    @Test
    public void dropsARecordingCutShortAndDubsTheOthers() throws Exception {
        File background = file("music.wav", wav(tone(22050, 2, 3000, 1000, 220), 22050, 2));
        // Keeping only the first 30 bytes cuts the WAV partway through its 44-byte header, so this
        // recording holds no usable audio.
        File cut = file("cut.wav", Arrays.copyOf(wav(tone(16000, 1, 500, 8000, 1000), 16000, 1), 30));
        File take = file("a.mp3", mp3(tone(16000, 1, 500, 8000, 1000)));
        // Both entries share one time; only dub's true result is checked, showing that the bad
        // recording does not fail the whole mix.
        assertTrue(DubbingRun.dub(background, new String[]{cut + "@0.5+0.7", take + "@0.5+0.7"}, "配音", "Lily",
                new File(folder.getRoot(), "dubbing.mp3")));
    }
}
