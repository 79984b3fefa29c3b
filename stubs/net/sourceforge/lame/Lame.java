/*
 * Stand-in for the native LAME MP3 encoder binding: the same static calls, handing on to the
 * pure-Java LAME port jump3r. One encoder at a time, as with the native binding.
 */
package net.sourceforge.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class Lame {
    private static LameEncoder encoder;
    private static int channels;

    /**
     * Returns 0 when the encoder is ready, -1 when it can't be made for this format.
     */
    public static synchronized int initializeEncoder(int sampleRate, int channels) {
        try {
            AudioFormat pcm = new AudioFormat(sampleRate, 16, channels, true, false);
            encoder = new LameEncoder(pcm, 32, channels == 1 ? LameEncoder.CHANNEL_MODE_MONO
                    : LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
            Lame.channels = channels;
            return 0;
        } catch (RuntimeException e) {
            encoder = null;
            return -1;
        }
    }

    /**
     * left and right hold little-endian 16-bit PCM samples each (right is ignored for
     * mono). Returns the MP3 bytes written to mp3buf, or a negative value on error.
     */
    public static synchronized int encode(byte[] left, byte[] right, int samples, byte[] mp3buf, int size) {
        if (encoder == null) {
            return -1;
        }
        byte[] pcm = left;
        if (channels == 2) {
            pcm = new byte[samples * 4];
            for (int i = 0; i < samples; i++) {
                System.arraycopy(left, 2 * i, pcm, 4 * i, 2);
                System.arraycopy(right, 2 * i, pcm, 4 * i + 2, 2);
            }
        }
        try {
            return encoder.encodeBuffer(pcm, 0, samples * 2 * channels, mp3buf);
        } catch (RuntimeException e) {
            return -2;
        }
    }

    public static synchronized int flushEncoder(byte[] mp3buf, int size) {
        return encoder == null ? -1 : encoder.encodeFinish(mp3buf);
    }

    public static synchronized void closeEncoder() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
