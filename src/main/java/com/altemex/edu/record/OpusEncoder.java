package com.altemex.edu.record;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Encodes 20 ms chunks of 16 kHz mono 16-bit PCM (640 bytes) to Opus packets, through the
 * pure-Java Opus encoder.
 */
public class OpusEncoder {
    static final int SAMPLE_RATE = 16000;
    static final int CHUNK_BYTES = 640;

    private io.github.jaredmdobson.concentus.OpusEncoder encoder;
    private final short[] samples = new short[CHUNK_BYTES / 2];

    public OpusEncoder() {
        try {
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the size of the packet written to out.
     */
    public int encode(byte[] pcm, byte[] out) {
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        try {
            return encoder.encode(samples, 0, samples.length, out, 0, out.length);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    public void release() {
        encoder = null;
    }

    public static class VadInitException extends Exception {
        public VadInitException(String message) {
            super(message);
        }
    }

    /**
     * Tells voice from silence by the energy of each 20 ms chunk of 16 kHz mono 16-bit PCM. Time is
     * counted from the bytes processed (32 bytes a millisecond).
     */
    public static class VoiceActivityDetector {
        /** RMS of a chunk's samples at or above which the chunk is voice. */
        static final double VOICE_RMS = 500;
        public static final int CONTINUE = 0, NO_VOICE = 1, VOICE_END = 2;

        private final int headMs, tailMs;
        private long elapsedMs, silenceMs;
        private boolean voiced;

        public VoiceActivityDetector(int headMs, int tailMs) throws VadInitException {
            if (headMs < 0 || tailMs < 0) {
                throw new VadInitException("negative vad timeout");
            }
            this.headMs = headMs;
            this.tailMs = tailMs;
        }

        /**
         * Returns NO_VOICE when no voice came before the head timeout, VOICE_END when silence
         * after voice lasted longer than the tail timeout, else CONTINUE.
         */
        public int process(byte[] pcm, int len) {
            for (int start = 0; start < len; start += CHUNK_BYTES) {
                int end = Math.min(len, start + CHUNK_BYTES) & ~1;
                double sum = 0;
                for (int i = start; i < end; i += 2) {
                    short sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                    sum += sample * sample;
                }
                if (end > start && Math.sqrt(sum / ((end - start) / 2)) >= VOICE_RMS) {
                    voiced = true;
                    silenceMs = 0;
                } else {
                    silenceMs += (end - start) / 32;
                }
                elapsedMs += (end - start) / 32;
            }
            if (!voiced && elapsedMs >= headMs) {
                return NO_VOICE;
            }
            if (voiced && silenceMs > tailMs) {
                return VOICE_END;
            }
            return CONTINUE;
        }

        public void release() {
            voiced = false;
            elapsedMs = silenceMs = 0;
        }
    }
}
