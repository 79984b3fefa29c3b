/*
 * Holds recorded audio in memory as raw PCM frames and as length-prefixed Opus packets, and reads
 * the Opus packets back as one byte stream. PcmStore keeps whole frames of RecordHandler.frameSize
 * bytes, OpusStore encodes each appended buffer chunk by chunk, and OpusInputStream walks
 * OpusStore's packets with a packet index and an offset into the current packet. The constructor
 * publishes itself as instance, and release frees the encoder and drops both stores, after which
 * neither can be used.
 */
package com.altemex.edu.record;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class RecordStore {
    static final String TAG = "Store";

    public static class PcmStore {
        LinkedList<byte[]> frames = new LinkedList<>();

        public void append(byte[] buffer) {
            assert buffer.length == RecordHandler.frameSize;
            frames.add(buffer);
        }

        /**
         * Assumes every appended frame had frameSize bytes, e.g. 3 frames give 3 × 6400 = 19200,
         * even after frames were cleared or taken.
         */
        public int getTotalBytes() {
            return frames.size() * RecordHandler.frameSize;
        }

        public int getFrameCount() {
            return frames.size();
        }

        /**
         * In offline mode the slot is set to null after the first fetch, so a later fetch of the
         * same index returns null.
         */
        public byte[] getFrame(int index, StorageMode mode) {
            byte[] ret = frames.get(index);
            if (mode.equals(StorageMode.offline)) {
                //release the memory
                frames.set(index, null);
            }
            return ret;
        }

        /**
         * Leaves an empty array rather than null, so the index stays readable with length 0.
         */
        public void clearFrame(int index) {
            frames.set(index, new byte[0]);
        }
    }

    public static class OpusStore {
        LinkedList<byte[]> frames = new LinkedList<>();
        OpusEncoder encoder;
        /**
         * Sum of stored packet lengths, each including its 2-byte header.
         */
        int totalBytes;

        public OpusStore() {
            totalBytes = 0;
            encoder = new OpusEncoder();
        }

        // each 640-byte PCM chunk is stored as a 2-byte little-endian length followed by its Opus packet
        public void append(byte[] buffer) {
            assert buffer.length % OpusEncoder.CHUNK_BYTES == 0;

            final byte[] opusFrame = new byte[1024];
            final byte[] buf = new byte[OpusEncoder.CHUNK_BYTES];
            for (int i = 0; i < buffer.length; i += OpusEncoder.CHUNK_BYTES) {
                System.arraycopy(buffer, i, buf, 0, OpusEncoder.CHUNK_BYTES);
                int size = encoder.encode(buf, opusFrame);
                byte[] opus = new byte[size + 2];
                opus[0] = (byte) (size & 0xff);
                opus[1] = (byte) ((size & 0xff00) >> 8);
                System.arraycopy(opusFrame, 0, opus, 2, size);
                frames.add(opus);
                totalBytes += opus.length;
            }
        }

        public int getTotalBytes() {
            return totalBytes;
        }

        public int getFrameCount() {
            return frames.size();
        }

        /**
         * mode is not used; packets stay in the list.
         */
        public byte[] getFrame(int index, StorageMode mode) {
            return frames.get(index);
        }

        /**
         * position is the index of the packet being read and frameOffset how many of its bytes
         * were already returned.
         */
        class OpusInputStream extends InputStream {
            int position;
            int frameOffset;
            private StorageMode mode;

            public OpusInputStream(StorageMode mode) {
                position = 0;
                this.mode = mode;
            }


            @Override
            public int available() throws IOException {
                int ret = 0;
                for (int i = position; i < getFrameCount(); i++) {
                    ret += getFrame(i, mode).length;
                }
                return ret - frameOffset;
            }


            @Override
            public int read() throws IOException {
                byte[] buf = new byte[1];
                int ret = read(buf);
                // Returns the byte as 0..255, or -1 once all packets are read.
                return ret > 0 ? buf[0] & 0xff : ret;
            }

            // copies the whole frames that fit into the remaining space, or the part of the next
            // frame that fits when none does; -1 once all frames are read
            @Override
            public int read(byte[] buffer, int offset, int bufCount) {
                int ret = 0;
                while (position < getFrameCount()) {
                    byte[] nextFrame = getFrame(position, mode);
                    int length = nextFrame.length - frameOffset;
                    if (bufCount >= length) {
                        System.arraycopy(nextFrame, frameOffset, buffer, offset, length);
                        offset += length;
                        bufCount -= length;
                        position++;
                        frameOffset = 0;
                        ret += length;
                    } else {
                        if (ret == 0) {
                            System.arraycopy(nextFrame, frameOffset, buffer, offset, bufCount);
                            frameOffset += bufCount;
                            ret = bufCount;
                        }
                        break;
                    }
                }
                return ret == 0 && bufCount > 0 ? -1 : ret;
            }

            @Override
            public void close() throws IOException {
            }
        }
    }

    /**
     * Points to the most recently constructed store.
     */
    public static RecordStore instance;

    public PcmStore pcmStore;
    public OpusStore opusStore;

    public RecordStore() {
        instance = this;
        pcmStore = new PcmStore();
        opusStore = new OpusStore();
    }

    public void release() {
        opusStore.encoder.release();
        opusStore.encoder = null;
        pcmStore.frames = null;
        opusStore.frames = null;
        pcmStore = null;
        opusStore = null;
    }

    public enum StorageMode {
        onlinePriv,
        onlineHttp,
        offline
    }
}
