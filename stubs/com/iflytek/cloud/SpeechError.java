/*
 * Stand-in: an evaluation error.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    /** Nothing above the noise was heard. */
    public static final int NO_SPEECH = 1;
    /** The microphone could not be opened. */
    public static final int RECORD_FAILED = 2;

    private final int code;

    public SpeechError(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
