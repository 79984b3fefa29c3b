package com.velvalix.booksdk.ui;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

/**
 * The speaker of the tests and the runner: an AudioTrack write takes as long as the sound it holds,
 * as on a device, and what was written is kept.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    /** The 16-bit PCM bytes written since the last reset. */
    public static final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    @RealObject
    AudioTrack track;

    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        hear(data, offset, size);
        return size;
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        byte[] bytes = new byte[size * 2];
        for (int i = 0; i < size; i++) {
            bytes[2 * i] = (byte) data[offset + i];
            bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
        }
        hear(bytes, 0, bytes.length);
        return size;
    }

    private void hear(byte[] data, int offset, int size) {
        synchronized (heard) {
            heard.write(data, offset, size);
        }
        try {
            Thread.sleep(size * 1000L / (track.getSampleRate() * 2 * track.getChannelCount()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
