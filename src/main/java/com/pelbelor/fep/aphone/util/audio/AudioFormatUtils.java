/*
 * Turns the dubbing's ADTS AAC file into an MP3 and tags it. convertAacToMpa reads the first ADTS
 * header to configure a MediaCodec AAC decoder, feeds it raw frames through readFrame, and passes
 * the decoded 16-bit PCM to a LAME encoder. The 7-byte header array is shared: convertAacToMpa
 * fills it first, and each readFrame call consumes it and reads the next one. writeTags replaces
 * any ID3v2 tag at the start of a file with a new one holding the title and artist.
 */
package com.pelbelor.fep.aphone.util.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Converts the dubbing's AAC to the MP3 ("mpa") that is shared, and writes its ID3 tags.
 */
public class AudioFormatUtils {
    private static final long TIMEOUT_US = 10000;

    /**
     * Decodes an ADTS AAC file with the platform's MediaCodec decoder and encodes the PCM to MP3
     * with LAME (jump3r).
     */
    public static void convertAacToMpa(String aacPath, String mpaPath) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(aacPath));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(mpaPath));
        MediaCodec codec = null;
        LameEncoder lame = null;
        try {
            byte[] header = new byte[7];
            in.readFully(header);
            // The file must start with the 12-bit ADTS sync word 0xFFF.
            if ((header[0] & 0xff) != 0xff || (header[1] & 0xf0) != 0xf0) {
                throw new IOException(aacPath + " is not an ADTS AAC file");
            }
            // Reads the header fields: the object type minus one, the rate index, and a 3-bit
            // channel count split across bytes 2 and 3.
            int profile = (header[2] >> 6 & 3) + 1;
            int rateIndex = header[2] >> 2 & 0xf;
            int channels = (header[2] & 1) << 2 | (header[3] >> 6 & 3);
            int sampleRate = AacEncoder.SAMPLE_RATES[rateIndex];
            MediaFormat format = MediaFormat.createAudioFormat(AacEncoder.MIME, sampleRate, channels);
            // csd-0 is the two-byte AudioSpecificConfig: 5 bits of object type, 4 bits of rate
            // index and 4 bits of channels. For LC at 44100 Hz (index 4) in mono it is 0x12 0x08.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{
                    (byte) (profile << 3 | rateIndex >> 1), (byte) ((rateIndex & 1) << 7 | channels << 3)}));
            codec = MediaCodec.createDecoderByType(AacEncoder.MIME);
            codec.configure(format, null, null, 0);
            codec.start();
            // LAME gets signed 16-bit little-endian PCM at the stream's rate and channel count and
            // encodes it at 64 kbit/s.
            lame = new LameEncoder(new AudioFormat(sampleRate, 16, channels, true, false), 64,
                    channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                    LameEncoder.QUALITY_MIDDLE, false);
            byte[] mp3 = new byte[lame.getMP3BufferSize()];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                // Once end of stream has been queued, no more input is requested, and output is
                // drained until the decoder flags end of stream.
                int index = inputDone ? -1 : codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    byte[] frame = readFrame(in, header);
                    inputDone = frame == null;
                    if (!inputDone) {
                        codec.getInputBuffer(index).put(frame);
                    }
                    codec.queueInputBuffer(index, 0, inputDone ? 0 : frame.length, 0,
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
                index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    byte[] pcm = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(pcm);
                    // The PCM is copied out first so the codec buffer can be returned before
                    // encoding.
                    codec.releaseOutputBuffer(index, false);
                    // LAME takes at most getPCMBufferSize() bytes a call.
                    for (int offset = 0; offset < pcm.length; offset += lame.getPCMBufferSize()) {
                        int length = Math.min(lame.getPCMBufferSize(), pcm.length - offset);
                        out.write(mp3, 0, lame.encodeBuffer(pcm, offset, length, mp3));
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            // encodeFinish writes the frames LAME still holds; without it the end of the audio
            // would be missing.
            out.write(mp3, 0, lame.encodeFinish(mp3));
        } finally {
            in.close();
            out.close();
            if (lame != null) {
                lame.close();
            }
            if (codec != null) {
                codec.stop();
                codec.release();
            }
        }
    }

    /**
     * The raw frame that follows the ADTS header already read into header, reading the next
     * header after it; null at the end of the file.
     */
    private static byte[] readFrame(DataInputStream in, byte[] header) throws IOException {
        // A zero first byte marks the end, since every header read so far starts with 0xFF.
        if (header[0] == 0) {
            return null;
        }
        // The 13-bit frame length spans bytes 3 to 5 and includes the header.
        int length = (header[3] & 3) << 11 | (header[4] & 0xff) << 3 | (header[5] & 0xff) >> 5;
        // When the protection-absent bit is clear, a 2-byte CRC follows the 7 header bytes; it is
        // skipped.
        int headerLength = (header[1] & 1) == 0 ? 9 : 7;
        in.skipBytes(headerLength - 7);
        // Example: a length of 307 with no CRC leaves 300 bytes of raw frame.
        byte[] frame = new byte[length - headerLength];
        in.readFully(frame);
        try {
            in.readFully(header);
        } catch (EOFException e) {
            header[0] = 0;
        }
        return frame;
    }

    /**
     * Writes title and artist into an ID3v2.3 tag at the start of the MP3 file, in place of any
     * tag it has. Returns false when the file is missing or can't be rewritten.
     */
    public static boolean writeTags(String path, String title, String artist) {
        if (!new File(path).isFile()) {
            return false;
        }
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            byte[] audio;
            try {
                byte[] head = new byte[10];
                long skip = 0;
                if (file.length() >= 10) {
                    file.readFully(head);
                    if (new String(head, 0, 3, "ISO-8859-1").equals("ID3")) {
                        // The ID3v2 tag size is synchsafe (7 bits per byte) and excludes the
                        // 10-byte header, so skip lands on the first audio byte.
                        skip = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | head[9] & 0x7f);
                    }
                }
                // Everything after the old tag is held in memory while the file is rewritten from
                // the start.
                audio = new byte[(int) (file.length() - skip)];
                file.seek(skip);
                file.readFully(audio);
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                textFrame(frames, "TIT2", title);
                textFrame(frames, "TPE1", artist);
                int size = frames.size();
                file.seek(0);
                // Header: version 2.3.0, no flags, then the synchsafe size of the frames; 300
                // bytes of frames is written as 0, 0, 2, 44.
                file.write(new byte[]{'I', 'D', '3', 3, 0, 0,
                        (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
                file.write(frames.toByteArray());
                file.write(audio);
                // Cuts off leftover bytes when the new tag is shorter than the old one.
                file.setLength(file.getFilePointer());
            } finally {
                file.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A text frame in UTF-16 with its byte order mark, so that any title can be written.
     */
    private static void textFrame(ByteArrayOutputStream frames, String id, String text) throws IOException {
        byte[] value = text == null ? new byte[0] : text.getBytes("UTF-16");
        // The size counts the encoding byte before the text; in ID3v2.3 it is a plain big-endian
        // int, not synchsafe.
        int size = value.length + 1;
        frames.write(id.getBytes("ISO-8859-1"));
        // Two zero flag bytes follow, then encoding 1, which is UTF-16 with a BOM; Java's UTF-16
        // charset writes that BOM.
        frames.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 1});
        frames.write(value);
    }
}
