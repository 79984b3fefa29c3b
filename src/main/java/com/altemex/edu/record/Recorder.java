package com.altemex.edu.record;

public interface Recorder {
    void stop();

    interface RecordListener {
        /**
         * Listener callbacks run on the recording handler's background thread.
         */
        void onStarted(Recorder sessionId, int audioSessionId);

        void onError(Recorder sessionId, RecordError error);

        void onData(Recorder sessionId, byte[] opusData, byte[] mp3Data);

        /**
         * vadStopResult is the ordinal of a StopReason.
         */
        void onVadEnd(Recorder sessionId, int vadStopResult);

        void onVolume(Recorder sessionId, int volume);
    }

    enum StopReason {
        UserAction,
        NoVoice,
        VoiceEnd,
        InputStreamEnd
    }
}
