/*
 * Converts an MP3 or 16-bit PCM WAV file to headerless 44100 Hz mono 16-bit little-endian PCM.
 * decodeTo peeks at the first bytes to choose the WAV or MP3 path. Both paths pass interleaved
 * samples to write, which mixes them to mono and resamples linearly, keeping its position in
 * fields so that successive frames join without a gap.
 */
package com.pelbelor.fep.aphone.util.audio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes a background or a recording (MP3, or a 16-bit PCM WAV) to the raw PCM that the dubbing
 * pipeline mixes: {@link #SAMPLE_RATE} Hz, mono, 16-bit little-endian.
 */
public class AudioDecoder {
    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNELS = 1;

    private String path;
    private OutputStream out;
    // Linear resampling state: the next output position, counted in input samples.
    private double step, next;
    private long count;
    private int previous;

    private AudioDecoder(String path) {
        this.path = path;
    }

    public static AudioDecoder create(String path) {
        return new AudioDecoder(path);
    }

    public void decodeTo(String pcmPath) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        out = new BufferedOutputStream(new FileOutputStream(pcmPath));
        try {
            in.mark(12);
            byte[] head = new byte[12];
            int read = in.read(head);
            in.reset();
            // mark and reset let the peeked bytes be read again by the chosen decoder. A RIFF
            // header with the WAVE form type picks the WAV path; anything else, including a file
            // shorter than 12 bytes, is treated as MP3.
            if (read == 12 && new String(head, 0, 4, "US-ASCII").equals("RIFF")
                    && new String(head, 8, 4, "US-ASCII").equals("WAVE")) {
                decodeWav(new DataInputStream(in));
            } else {
                decodeMp3(in);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private void decodeMp3(InputStream in) throws IOException {
        Bitstream bitstream = new Bitstream(in);
        Decoder decoder = new Decoder();
        try {
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                write(frame.getBuffer(), frame.getBufferLength(), frame.getChannelCount(), frame.getSampleFrequency());
                // Each frame must be closed before the next readFrame call.
                bitstream.closeFrame();
            }
        } catch (JavaLayerException e) {
            throw new IOException(path + " is not a readable MP3", e);
        }
    }

    private void decodeWav(DataInputStream in) throws IOException {
        // Skips the RIFF header, then walks the chunks until the data chunk; chunk sizes are
        // little-endian, hence reverseBytes.
        in.skipBytes(12);
        int channels = 0, rate = 0;
        while (true) {
            String chunk = new String(readBytes(in, 4), "US-ASCII");
            int size = Integer.reverseBytes(in.readInt());
            if (chunk.equals("fmt ")) {
                byte[] fmt = readBytes(in, size);
                // fmt fields are little-endian: the channel count is at offset 2, the sample rate
                // at 4, the format tag at 0 (1 means PCM) and bits per sample at 14.
                channels = (fmt[2] & 0xff) | (fmt[3] & 0xff) << 8;
                rate = (fmt[4] & 0xff) | (fmt[5] & 0xff) << 8 | (fmt[6] & 0xff) << 16 | (fmt[7] & 0xff) << 24;
                if (fmt[0] != 1 || fmt[14] != 16) {
                    throw new IOException(path + " is not 16-bit PCM");
                }
            } else if (chunk.equals("data")) {
                break;
            } else {
                // A chunk of odd size is followed by a pad byte, which is skipped as well.
                in.skipBytes(size + (size & 1));
            }
        }
        byte[] bytes = new byte[4096 * channels];
        short[] samples = new short[bytes.length / 2];
        int read;
        while ((read = in.read(bytes, 0, bytes.length)) > 0) {
            // A short read may stop in the middle of a sample frame, so the rest of that frame is
            // read and only whole frames reach write. Example: stereo with 4097 bytes read gives
            // 4097 % 4 = 1, so 3 more bytes make 4100.
            if (read % (2 * channels) != 0) {
                in.readFully(bytes, read, 2 * channels - read % (2 * channels));
                read += 2 * channels - read % (2 * channels);
            }
            for (int i = 0; i < read / 2; i++) {
                samples[i] = (short) ((bytes[2 * i] & 0xff) | bytes[2 * i + 1] << 8);
            }
            write(samples, read / 2, channels, rate);
        }
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * Mixes interleaved samples down to mono and resamples them linearly to SAMPLE_RATE.
     */
    private void write(short[] samples, int length, int channels, int rate) throws IOException {
        // step is the number of input samples per output sample; a 22050 Hz input gives 0.5, which
        // means two outputs per input.
        step = (double) rate / SAMPLE_RATE;
        for (int i = 0; i + channels <= length; i += channels) {
            int sample = 0;
            for (int c = 0; c < channels; c++) {
                sample += samples[i + c];
            }
            sample /= channels;
            // Emits every output position up to this input sample, interpolating between previous
            // (at count - 1) and sample (at count). With step 0.5 and count 3, positions 2.5 and 3
            // give the midpoint and then the sample itself.
            for (; next <= count; next += step) {
                int value = (int) Math.round(previous + (sample - previous) * (next - count + 1));
                // Writes the low byte and then the high byte, since OutputStream.write keeps only
                // the low 8 bits of its argument.
                out.write(value);
                out.write(value >> 8);
            }
            previous = sample;
            count++;
        }
    }
}
