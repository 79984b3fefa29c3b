/*
 * Defines the handle returned for a recording, the callbacks the handler thread delivers to the
 * listener, and the reasons a recording can stop.
 */
package com.altemex.edu.record;

public interface Recorder {
    void stop();

    interface RecordListener {
        void onStarted(Recorder session, int audioSessionId);

        void onError(Recorder session, RecordError error);

        void onData(Recorder session, byte[] opusData, byte[] mp3Data);

        void onVadEnd(Recorder session, int vadStopResult);

        void onVolume(Recorder session, int volume);
    }

    enum StopReason {
        UserAction,
        NoVoice,
        VoiceEnd,
        InputStreamEnd
    }
}
