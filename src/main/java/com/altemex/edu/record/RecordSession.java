/*
 * Ties one recording to its own RecordHandler: open builds the session, creates the handler
 * thread, configures it from RecordConfig and immediately posts the start, and stop posts the stop
 * message to the same handler.
 */
package com.altemex.edu.record;

import android.content.Context;

public class RecordSession implements Recorder {

    private RecordSdk.RecordConfig config;
    private RecordHandler handler;
    private Recorder.RecordListener listener;

    private RecordSession(RecordSdk.RecordConfig config, Recorder.RecordListener listener) {
        this.config = config;
        this.listener = listener;
    }

    public static RecordSession open(Context context, RecordSdk.RecordConfig config, Recorder.RecordListener listener) {
        RecordSession session = new RecordSession(config, listener);
        session.initHandler();
        return session;
    }

    private void initHandler() {
        Runtime.getRuntime().gc();
        // Each session gets a new handler thread, which quits on stop or error.
        handler = RecordHandler.create();
        handler.setup(this, config.isVadEnabled(), config.getVadHeadTimeout(), config.getVadTailTimeout(), listener, config);
        handler.start();
    }

    @Override
    public void stop() {
        handler.stop();
    }
}
