/*
 * Sets out the calls a media player offers: playback from a file, from a file with a duration, or
 * from a url, each given a one-shot PlayCallback; transport controls; seeking and volume; and
 * state queries.
 */
package com.pelbelor.fep.aphone.util.media;

/**
 * A player of files, urls and assets, with its state and listener calls.
 */
public interface PlayerController {
    enum PlayerState {MEDIA_IDE, MEDIA_PREPARED, MEDIA_STARTED, MEDIA_PAUSED, MEDIA_STOPED, MEDIA_FINISHED}

    interface PlaybackListener {
        void onStart();

        void onPause();

        void onStop();

        void onComplete();
    }

    /**
     * Serves only the play call it is passed to, while the PlaybackListener given to setListener
     * is told of every start, pause, stop and completion.
     */
    interface PlayCallback {
        void onComplete();
    }

    void setListener(PlaybackListener listener);

    void release();

    void pause();

    void resume();

    void stop();

    void restart();

    void reset();

    int getDuration();

    boolean isActive();

    PlayerState getState();

    int getPosition();

    void seekTo(int msec);

    void setVolume(float level);

    void playFile(String path, PlayCallback callback);

    void playFileWithDuration(String path, int durationMs, PlayCallback callback);

    void setupErrorListener();

    void playUrl(String url, PlayCallback callback, int time);
}
