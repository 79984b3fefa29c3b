/*
 * Exercises AudioMixer.mix and TimeConverter.convert on raw 16-bit little-endian PCM files built
 * in a temporary folder. pcm writes a sample array to a file and samples reads one back, so each
 * test compares the whole target file with an expected array. mix takes a recording, a background
 * and a target plus a start and a length in milliseconds. The tests pin down how the target span
 * is rebuilt, how sums are clamped, and where mixing stops.
 */
package com.pelbelor.fep.aphone.util.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The mixing and time rules the dubbing pipeline rests on. 44.1 samples a millisecond: a line at
 * 10 ms starts at sample 441, and 20 ms are 882 samples.
 */
public class AudioMixerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Two bytes per sample in little-endian order, the same layout samples() reads back; if the
     * two disagreed on byte order, every sample would come back byte-swapped.
     */
    private File pcm(String name, short[] samples) throws Exception {
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes.array());
        return file;
    }

    private short[] samples(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static short[] filled(int length, int value) {
        short[] samples = new short[length];
        Arrays.fill(samples, (short) value);
        return samples;
    }

    @Test
    public void mixesOverTheLineSpanAndATakeAgainReplacesTheLast() throws Exception {
        File background = pcm("background.pcm", filled(2000, 1000));
        File target = pcm("target.pcm", filled(2000, 7));
        short[] take = filled(300, 5);
        take[0] = 32000;
        take[1] = -30000;
        // At 10 ms and 20 ms, samples 441 to 1322 take the background's 1000 and the first 300 add
        // the take's 5 to give 1005. 1000 + 32000 = 33000 clamps to 32767, while 1000 - 30000 =
        // -29000 fits; the rest of the target keeps 7.
        AudioMixer.getInstance().mix(pcm("take.pcm", take), background, target, 10, 20);
        short[] expected = filled(2000, 7);
        Arrays.fill(expected, 441, 441 + 882, (short) 1000);
        Arrays.fill(expected, 441, 441 + 300, (short) 1005);
        expected[441] = Short.MAX_VALUE;
        expected[442] = -29000;
        assertArrayEquals(expected, samples(target));

        // The second take is only 100 samples, yet samples 541 to 740 fall back to 1000: the whole
        // span is rebuilt from the background before adding, so the earlier take leaves nothing
        // behind.
        AudioMixer.getInstance().mix(pcm("again.pcm", filled(100, 5)), background, target, 10, 20);
        Arrays.fill(expected, 441, 441 + 300, (short) 1000);
        Arrays.fill(expected, 441, 441 + 100, (short) 1005);
        assertArrayEquals(expected, samples(target));
    }

    @Test
    public void stopsAtTheEndOfTheBackground() throws Exception {
        File target = pcm("target.pcm", filled(2000, 0));
        // Starting at 40 ms gives sample 1764, and 882 samples would run to 2646, but the
        // background ends at 2000. So only 236 samples of the 900-sample take are mixed (1 + 5 =
        // 6), and the file is not lengthened.
        AudioMixer.getInstance().mix(pcm("take.pcm", filled(900, 5)), pcm("background.pcm", filled(2000, 1)), target, 40, 20);
        short[] expected = filled(2000, 0);
        Arrays.fill(expected, 1764, 2000, (short) 6);
        assertArrayEquals(expected, samples(target));
    }

    @Test
    public void aMissingRecordingLeavesTheTarget() throws Exception {
        File target = pcm("target.pcm", filled(2000, 7));
        // mix returns false when the recording file does not exist, and the target's bytes stay as
        // written.
        assertFalse(AudioMixer.getInstance().mix(new File(folder.getRoot(), "none.pcm"), pcm("background.pcm", filled(2000, 1)), target, 10, 20));
        assertArrayEquals(filled(2000, 7), samples(target));
    }

    @Test
    public void convertsSubtitleTimesToMilliseconds() {
        // 1 h is 3600000, 2 min is 120000, 3 s is 3000, and adding 450 ms gives 3723450. "01:02.5"
        // is minutes and seconds, 60000 + 2500; the leading space in " 1.5" is accepted.
        assertEquals(3723450, TimeConverter.convert("01:02:03,450"));
        assertEquals(62500, TimeConverter.convert("01:02.5"));
        assertEquals(1500, TimeConverter.convert(" 1.5"));
    }
}
