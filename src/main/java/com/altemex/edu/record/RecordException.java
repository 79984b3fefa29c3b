/*
 * Checked exception that carries a RecordError, so read failures reach the listener with their
 * source and code.
 */
package com.altemex.edu.record;

public class RecordException extends Exception {
    private RecordError error;

    public RecordException(RecordError error) {
        this.error = error;
    }

    public RecordError getError() {
        return error;
    }
}
