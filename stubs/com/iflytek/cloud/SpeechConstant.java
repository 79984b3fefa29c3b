/*
 * Stand-in: the evaluator's parameter names.
 */
package com.iflytek.cloud;

public class SpeechConstant {
    /** "cloud" or "local"; both score here on the device. */
    public static final String ENGINE_TYPE = "engine_type";
    /** Where the reader's recording is written, as a 16 kHz mono WAV. */
    public static final String ISE_AUDIO_PATH = "ise_audio_path";
    /** The longest recording, in ms. */
    public static final String KEY_SPEECH_TIMEOUT = "speech_timeout";
}
