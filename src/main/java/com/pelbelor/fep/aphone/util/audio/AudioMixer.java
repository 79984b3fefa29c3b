package com.pelbelor.fep.aphone.util.audio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Mixes a decoded recording into the dubbing's target PCM (the format of {@link AudioDecoder}).
 */
public class AudioMixer {
    private static AudioMixer instance;

    public static synchronized AudioMixer getInstance() {
        if (instance == null) {
            instance = new AudioMixer();
        }
        return instance;
    }

    /**
     * Writes background + recording into target over the line's span, from start for total
     * milliseconds. The span is rebuilt from the untouched background, so a line dubbed again
     * replaces its earlier take; past the recording's end the span is background alone. Samples
     * are clipped to 16 bits, and nothing is written past the end of the background.
     */
    public synchronized boolean mix(File recording, File background, File target, long start, long total) {
        long from = start * AudioDecoder.SAMPLE_RATE / 1000 * AudioDecoder.CHANNELS * 2;
        long length = total * AudioDecoder.SAMPLE_RATE / 1000 * AudioDecoder.CHANNELS * 2;
        try {
            RandomAccessFile voice = new RandomAccessFile(recording, "r");
            RandomAccessFile music = new RandomAccessFile(background, "r");
            RandomAccessFile result = new RandomAccessFile(target, "rw");
            try {
                length = Math.max(0, Math.min(length, music.length() - from));
                byte[] mixed = new byte[(int) length];
                byte[] take = new byte[(int) Math.min(length, voice.length())];
                music.seek(from);
                music.readFully(mixed);
                voice.readFully(take);
                for (int i = 0; i + 1 < take.length; i += 2) {
                    int sample = (mixed[i] & 0xff | mixed[i + 1] << 8) + (take[i] & 0xff | take[i + 1] << 8);
                    sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
                    mixed[i] = (byte) sample;
                    mixed[i + 1] = (byte) (sample >> 8);
                }
                result.seek(from);
                result.write(mixed);
            } finally {
                voice.close();
                music.close();
                result.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
