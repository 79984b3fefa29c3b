/*
 * Entry point and settings for a recording: start logs the SDK version and opens a RecordSession,
 * which begins recording at once with the given RecordConfig and listener.
 */
package com.altemex.edu.record;

import android.content.Context;
import android.util.Log;

public class RecordSdk {
    static final String TAG = "RecordSDK-BGT";
    public static final String SDK_VERSION = "1.0.0";

    public static RecordSession start(Context context,
                                      RecordConfig config,
                                      Recorder.RecordListener listener) {
        Log.i(TAG, "SDK_VERSION:" + SDK_VERSION);
        return RecordSession.open(context, config, listener);
    }

    public static class RecordConfig {
        private boolean vadEnabled = true;
        private boolean mp3Enabled = true;
        private int vadHeadTimeout, vadTailTimeout;
        private boolean volumeEnabled = true;
        /**
         * Must equal RecordHandler.expectedAppKey, or startRecording reports -1004 and does not
         * record.
         */
        private String appKey;

        /**
         * Defaults: VAD on with head and tail timeouts of 5000, MP3 and volume output on, and a
         * null app key, which makes the start fail with -1004.
         */
        public RecordConfig() {
            vadEnabled = true;
            vadHeadTimeout = 5000;
            vadTailTimeout = 5000;
            mp3Enabled = true;
        }

        /**
         * Copies only the VAD flag and both timeouts; MP3 and volume output take their field
         * defaults (on) and the app key is null, so it must be set again before use.
         */
        public RecordConfig(RecordConfig config) {
            this.vadEnabled = config.vadEnabled;
            this.vadHeadTimeout = config.vadHeadTimeout;
            this.vadTailTimeout = config.vadTailTimeout;
        }

        public boolean isVadEnabled() {
            return vadEnabled;
        }

        public void setVadEnabled(boolean vadEnabled) {
            this.vadEnabled = vadEnabled;
        }

        public int getVadHeadTimeout() {
            return vadHeadTimeout;
        }

        public void setVadHeadTimeout(int vadHeadTimeout) {
            this.vadHeadTimeout = vadHeadTimeout;
        }

        public int getVadTailTimeout() {
            return vadTailTimeout;
        }

        public void setVadTailTimeout(int vadTailTimeout) {
            this.vadTailTimeout = vadTailTimeout;
        }

        public String getAppKey() {
            return appKey;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        public boolean isMp3Enabled() {
            return mp3Enabled;
        }

        public void setMp3Enabled(boolean mp3Enabled) {
            this.mp3Enabled = mp3Enabled;
        }

        public void setVolumeEnabled(boolean volumeEnabled) {
            this.volumeEnabled = volumeEnabled;
        }

        public boolean isVolumeEnabled() {
            return volumeEnabled;
        }
    }

}
