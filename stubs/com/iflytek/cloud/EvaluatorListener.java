/*
 * Stand-in: what the evaluator reports, on the main thread.
 */
package com.iflytek.cloud;

public interface EvaluatorListener {
    /** volume 0..100 and the 20 ms of 16-bit PCM it was measured on. */
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(EvaluatorResult result, boolean isLast);

    void onError(SpeechError error);
}
