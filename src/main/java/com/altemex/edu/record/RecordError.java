/*
 * Describes one recording failure by where it came from, a numeric code and its underlying cause;
 * toString joins those three, and neither constructor sets detailCode or detailMessage.
 */
package com.altemex.edu.record;

public class RecordError {
    public ErrorSource source;
    public int code;
    public int detailCode;
    public String detailMessage;
    public Throwable cause;

    public enum ErrorSource {
        Network, Device, Unknown_word, Server,
    }

    public RecordError() {
    }

    public RecordError(ErrorSource source, int code, Throwable cause) {
        this.source = source;
        this.code = code;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s", source, code, cause);
    }
}
