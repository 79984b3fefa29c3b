package com.velvalix.booksdk.jni;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * The mp3 decoder the player drives: opens a file at a byte offset, tells its format from the first
 * frame found there, and hands out 16-bit samples (interleaved when stereo). Decoding is done by the
 * pure-Java mp3 decoder jlayer.
 */
public class NativeLib {
    private InputStream in;
    private Bitstream bitstream;
    private Decoder decoder;
    private Header header;
    private short[] pending = new short[0];
    private int pendingPos;
    private long samplesOut;
    private int sampleRate;
    private int channels = 1;

    /** Returns 0 when an mp3 frame is found at or after startByte, else -1. */
    public int init(String path, long startByte) {
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            long skipped = 0;
            while (skipped < startByte) {
                long n = in.skip(startByte - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            bitstream = new Bitstream(in);
            header = bitstream.readFrame();
            if (header == null) {
                closeAudioFile();
                return -1;
            }
            decoder = new Decoder();
            sampleRate = header.frequency();
            channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
            samplesOut = 0;
            pendingPos = pending.length;
            return 0;
        } catch (Exception e) {
            closeAudioFile();
            return -1;
        }
    }

    public int getAudioSamplerate() {
        return sampleRate;
    }

    /** The channel mode of the first frame: 0 stereo, 1 joint stereo, 2 dual channel, 3 mono. */
    public int getMode() {
        return header == null ? 0 : header.mode();
    }

    public int getExtMode() {
        return header == null ? 0 : header.mode_extension();
    }

    /** Bits per second. */
    public int getAudioBitrate() {
        return header == null ? 0 : header.bitrate();
    }

    /** Fills buf with up to len samples, silence after them; returns how many, 0 at the file's end. */
    public int getAudioBuf(short[] buf, int len) {
        int count = 0;
        while (count < len) {
            if (pendingPos >= pending.length && !decodeFrame()) {
                break;
            }
            int n = Math.min(len - count, pending.length - pendingPos);
            System.arraycopy(pending, pendingPos, buf, count, n);
            pendingPos += n;
            count += n;
        }
        Arrays.fill(buf, count, len, (short) 0);
        samplesOut += count;
        return count;
    }

    private boolean decodeFrame() {
        try {
            if (header == null) {
                header = bitstream.readFrame();
                if (header == null) {
                    return false;
                }
            }
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            bitstream.closeFrame();
            header = null;
            pending = new short[out.getBufferLength()];
            System.arraycopy(out.getBuffer(), 0, pending, 0, pending.length);
            channels = out.getChannelCount();
            pendingPos = 0;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Milliseconds of audio handed out since init. */
    public int getTime() {
        return sampleRate == 0 ? 0 : (int) (samplesOut / channels * 1000 / sampleRate);
    }

    public void closeAudioFile() {
        try {
            if (bitstream != null) {
                bitstream.close();
            }
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bitstream = null;
        in = null;
    }
}
