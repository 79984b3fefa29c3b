/*
 * Encodes a raw PCM file to AAC-LC at 64 kbit/s with a MediaCodec encoder, writing each output
 * frame behind its own ADTS header so the file plays without a container. The encoder is
 * configured from AudioDecoder's SAMPLE_RATE and CHANNELS, so the PCM must be in that format.
 */
package com.pelbelor.fep.aphone.util.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Encodes the pipeline's PCM (the format of {@link AudioDecoder}) to an ADTS AAC-LC file with the
 * platform's MediaCodec encoder.
 */
public class AacEncoder {
    static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * ADTS sampling-frequency indexes: a rate's position in this list is the index written in the
     * header, and AudioFormatUtils reads it back the same way.
     */
    static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private static final long TIMEOUT_US = 10000;

    private String pcmPath;

    private AacEncoder(String pcmPath) {
        this.pcmPath = pcmPath;
    }

    public static AacEncoder create(String pcmPath) {
        return new AacEncoder(pcmPath);
    }

    public void encodeTo(String aacPath) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME, AudioDecoder.SAMPLE_RATE, AudioDecoder.CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        InputStream in = new FileInputStream(pcmPath);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(aacPath));
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long samples = 0;
            boolean inputDone = false;
            while (true) {
                // Once the end-of-stream buffer has been queued, no more input is requested, and
                // the loop keeps draining output until the codec reports end of stream.
                int index = inputDone ? -1 : codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    byte[] bytes = new byte[buffer.remaining()];
                    // in.read returns -1 at end of file; clamping it to 0 turns that into an empty
                    // buffer flagged as end of stream.
                    int read = Math.max(0, in.read(bytes));
                    buffer.put(bytes, 0, read);
                    inputDone = read == 0;
                    // Timestamps in microseconds come from the samples already queued: after 2048
                    // mono bytes (1024 samples), the next buffer is stamped 1024 * 1000000 / 44100
                    // = 23219 us.
                    codec.queueInputBuffer(index, 0, read, samples * 1000000 / AudioDecoder.SAMPLE_RATE,
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    samples += read / 2 / AudioDecoder.CHANNELS;
                }
                index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    // The codec-config buffer is dropped because every ADTS header already carries
                    // the profile, rate and channels.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(index);
                        byte[] frame = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(frame);
                        out.write(adtsHeader(frame.length));
                        out.write(frame);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            in.close();
            out.close();
            codec.stop();
            codec.release();
        }
    }

    /**
     * The 7-byte ADTS header (MPEG-4, AAC LC, no CRC) of a frame of the given length.
     */
    private static byte[] adtsHeader(int frameLength) {
        int length = frameLength + 7;
        int rateIndex = 0;
        // Looks up the index of SAMPLE_RATE, which is 4 for 44100.
        while (SAMPLE_RATES[rateIndex] != AudioDecoder.SAMPLE_RATE) {
            rateIndex++;
        }
        // ADTS stores the audio object type minus one, so LC (2) is written as 1.
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1;
        // Layout: the sync word with the MPEG-4 and no-CRC bits, then the profile, rate-index and
        // channel bits, then the 13-bit length split over three bytes, then buffer fullness set to
        // all ones with no extra raw blocks. Example: a 300-byte frame gives a length of 307, so
        // byte 4 is 307 >> 3 = 38 and byte 5 is (307 & 7) << 5 | 0x1F = 0x7F.
        return new byte[]{(byte) 0xFF, (byte) 0xF1,
                (byte) (profile << 6 | rateIndex << 2 | AudioDecoder.CHANNELS >> 2),
                (byte) ((AudioDecoder.CHANNELS & 3) << 6 | length >> 11),
                (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC};
    }
}
