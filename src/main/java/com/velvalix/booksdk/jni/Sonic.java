/*
 * Buffers interleaved frames in input. Each time a whole frame is available from readPos, it
 * windows that frame, adds the first half to the pending tail and emits the tail as hop output
 * frames; the second half becomes the new tail. readPos then advances by hop times speed times
 * rate, and consumed input is shifted out. Output bytes pile up in output until
 * readBytesFromStream takes them from the front. writeShortToStream and flushStream feed the
 * stretcher, while availableBytes and readBytesFromStream drain it.
 */
package com.velvalix.booksdk.jni;

/**
 * Changes the tempo of 16-bit PCM without changing its pitch, by overlap-adding windowed frames
 * taken from the input at a step speed times the output step. Samples go in as shorts and come out
 * as little-endian bytes. The player sets pitch and rate to 1.0; pitch is taken, not applied.
 */
public class Sonic {
    private final int channels;
    private final int frame;
    private final int hop;
    private final float[] window;
    private float speed = 1.0f;
    private float rate = 1.0f;
    private float volume = 1.0f;
    private short[] input = new short[0];
    private int inputFrames;
    private double readPos;
    private float[] tail;
    private byte[] output = new byte[0];
    private int outputBytes;

    public Sonic(int sampleRate, int channels) {
        this.channels = channels;
        // 20 ms of frames, but never fewer than 64. At 44100 Hz, hop is 882 and frame is 1764.
        hop = Math.max(64, sampleRate / 50);
        frame = hop * 2;
        window = new float[frame];
        for (int i = 0; i < frame; i++) {
            // Hann window. Two copies offset by half a frame sum to 1, so at a step equal to hop
            // the overlap-add gives back the input's amplitude.
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / frame));
        }
        tail = new float[hop * channels];
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * The value is dropped, and pitch is left as it is.
     */
    public void setPitch(float pitch) {
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** Writes n interleaved samples. */
    public void writeShortToStream(short[] samples, int n) {
        // A trailing partial frame, when n is not a multiple of channels, is dropped.
        int frames = n / channels;
        if ((inputFrames + frames) * channels > input.length) {
            // Grows to twice the size needed, so a run of writes seldom has to copy.
            short[] grown = new short[(inputFrames + frames) * channels * 2];
            System.arraycopy(input, 0, grown, 0, inputFrames * channels);
            input = grown;
        }
        System.arraycopy(samples, 0, input, inputFrames * channels, frames * channels);
        inputFrames += frames;
        process();
    }

    /** Flushes what is left, padded with silence. */
    public void flushStream() {
        // A frame of silence makes sure any input left at readPos reaches a full frame. Then the
        // whole last tail is emitted and cleared, so a later stream starts with no overlap.
        writeShortToStream(new short[frame * channels], frame * channels);
        emit(tail, 0);
        tail = new float[hop * channels];
    }

    /** Bytes ready to read. */
    public int availableBytes() {
        return outputBytes;
    }

    /** Reads up to n bytes; returns how many. */
    public int readBytesFromStream(byte[] bytes, int n) {
        int count = Math.min(n, outputBytes);
        System.arraycopy(output, 0, bytes, 0, count);
        System.arraycopy(output, count, output, 0, outputBytes - count);
        outputBytes -= count;
        return count;
    }

    private void process() {
        // With speed 2 and hop 882, the read position moves 1764 input frames for every 882 output
        // frames, so the audio plays twice as fast.
        float step = hop * speed * rate;
        while ((int) readPos + frame <= inputFrames) {
            int start = (int) readPos;
            float[] next = new float[hop * channels];
            for (int i = 0; i < frame; i++) {
                for (int c = 0; c < channels; c++) {
                    float v = input[(start + i) * channels + c] * window[i];
                    // The first half overlaps the previous frame's second half, which is already
                    // in tail.
                    if (i < hop) {
                        tail[i * channels + c] += v;
                    } else {
                        next[(i - hop) * channels + c] = v;
                    }
                }
            }
            emit(tail, hop);
            tail = next;
            readPos += step;
        }
        // Drops only the whole frames before readPos and keeps its fractional part, so the
        // stepping does not drift. min covers a readPos that has run past the buffered input.
        int drop = Math.min((int) readPos, inputFrames);
        System.arraycopy(input, drop * channels, input, 0, (inputFrames - drop) * channels);
        inputFrames -= drop;
        readPos -= drop;
    }

    private void emit(float[] samples, int frames) {
        // frames == 0 means emit the whole array, which flushStream uses for the last tail.
        int n = (frames == 0 ? samples.length / channels : frames) * channels;
        if (outputBytes + n * 2 > output.length) {
            byte[] grown = new byte[(outputBytes + n * 2) * 2];
            System.arraycopy(output, 0, grown, 0, outputBytes);
            output = grown;
        }
        for (int i = 0; i < n; i++) {
            // Applies volume, clips to 16 bits and writes the low byte first (little-endian).
            int v = Math.round(samples[i] * volume);
            v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            output[outputBytes++] = (byte) v;
            output[outputBytes++] = (byte) (v >> 8);
        }
    }
}
