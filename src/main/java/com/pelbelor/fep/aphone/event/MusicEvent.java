/*
 * Immutable event that carries a playback state, a progress value and the music type it belongs
 * to.
 */
package com.pelbelor.fep.aphone.event;

/** MusicPlayer's progress and completion, tagged with the music type. */
public class MusicEvent {
    public enum MusicEventType {PLAYING, PLAYCOMPLETE}

    public final MusicEventType type;
    public final int progress;
    public final int musicType;

    /**
     * Progress defaults to 0 for events such as completion, which carry none.
     */
    public MusicEvent(MusicEventType type, int musicType) {
        this(type, 0, musicType);
    }

    public MusicEvent(MusicEventType type, int progress, int musicType) {
        this.type = type;
        this.progress = progress;
        this.musicType = musicType;
    }
}
