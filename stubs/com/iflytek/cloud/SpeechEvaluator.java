/*
 * Stand-in for the speech evaluation service: records the reader with the platform's AudioRecord
 * (16 kHz mono), stops at the time limit or after a second of silence once speech has begun, and
 * scores each word of the text from that recording. The voiced span is shared out among the words
 * in order; a word scores by how much of its share is voiced and by how well the span's length fits
 * the number of words. No voice at all is an error.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine type parameter is never read, and each word's score rests only on how loud the
 * recording was, unlike the iFlytek service, which judges how the words were pronounced.
 */
public class SpeechEvaluator {
    static final int RATE = 16000;
    static final int FRAME_BYTES = RATE / 50 * 2;
    private final Map<String, String> params = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private Thread thread;

    private SpeechEvaluator() {
    }

    /** null until the SDK has created the SpeechUtility. */
    public static SpeechEvaluator createEvaluator(Context context) {
        return SpeechUtility.getUtility() == null ? null : new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public boolean isEvaluating() {
        return thread != null && thread.isAlive();
    }

    /** Ends the recording with no result. */
    public void cancel() {
        cancelled = true;
    }

    public int startEvaluating(final String text, final EvaluatorListener listener) {
        if (isEvaluating()) {
            return -1;
        }
        cancelled = false;
        final List<String> words = words(text);
        String timeout = params.get(SpeechConstant.KEY_SPEECH_TIMEOUT);
        final long limitMs = timeout != null ? Long.parseLong(timeout) : 2000 + 600L * words.size();
        thread = new Thread("SpeechEvaluator") {
            @Override
            public void run() {
                record(words, limitMs, listener);
            }
        };
        thread.start();
        return 0;
    }

    private void record(List<String> words, long limitMs, final EvaluatorListener listener) {
        int size = Math.max(FRAME_BYTES, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            error(listener, new SpeechError(SpeechError.RECORD_FAILED, "无法录音"));
            return;
        }
        recorder.startRecording();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
            }
        });
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        List<Double> levels = new ArrayList<>();
        int silentAfterVoice = -1;
        while (!cancelled && levels.size() * 20L < limitMs && silentAfterVoice < 50) {
            final byte[] frame = new byte[FRAME_BYTES];
            int n = recorder.read(frame, 0, frame.length);
            if (n <= 0) {
                break;
            }
            pcm.write(frame, 0, n);
            double rms = rms(frame, n);
            levels.add(rms);
            if (rms > 400) {
                silentAfterVoice = 0;
            } else if (silentAfterVoice >= 0) {
                silentAfterVoice++;
            }
            final int volume = (int) Math.min(100, Math.max(0, 20 * Math.log10(Math.max(1, rms)) * 100 / 90));
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVolumeChanged(volume, frame);
                }
            });
        }
        recorder.stop();
        recorder.release();
        if (cancelled) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onEndOfSpeech();
            }
        });
        String path = params.get(SpeechConstant.ISE_AUDIO_PATH);
        try {
            if (path != null) {
                writeWav(pcm.toByteArray(), path);
            }
            final String result = score(words, levels);
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        listener.onResult(new EvaluatorResult(result), true);
                    }
                }
            });
        } catch (SpeechError e) {
            error(listener, e);
        } catch (Exception e) {
            error(listener, new SpeechError(SpeechError.RECORD_FAILED, String.valueOf(e.getMessage())));
        }
    }

    private void error(final EvaluatorListener listener, final SpeechError error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    listener.onError(error);
                }
            }
        });
    }

    /** English words, or the characters of other text, without punctuation. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text.matches("(?s).*[A-Za-z].*")) {
            for (String word : text.split("[^A-Za-z0-9']+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        } else {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isLetterOrDigit(text.charAt(i))) {
                    words.add(String.valueOf(text.charAt(i)));
                }
            }
        }
        if (words.isEmpty()) {
            words.add(text);
        }
        return words;
    }

    static double rms(byte[] frame, int n) {
        ByteBuffer buffer = ByteBuffer.wrap(frame, 0, n).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int count = n / 2;
        for (int i = 0; i < count; i++) {
            double s = buffer.getShort();
            sum += s * s;
        }
        return count == 0 ? 0 : Math.sqrt(sum / count);
    }

    /** Scores from the 20 ms levels of the recording. */
    static String score(List<String> words, List<Double> levels) throws Exception {
        double peak = 0;
        for (double level : levels) {
            peak = Math.max(peak, level);
        }
        double threshold = Math.max(400, peak * 0.1);
        int first = -1;
        int last = -1;
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i) > threshold) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        if (first < 0) {
            throw new SpeechError(SpeechError.NO_SPEECH, "没有听到声音");
        }
        int span = last - first + 1;
        // A word takes about 0.2 to 1.2 s (10 to 60 frames); a span outside that range loses in
        // proportion.
        double perWord = span / (double) words.size();
        double fit = perWord < 10 ? perWord / 10 : perWord > 60 ? 60 / perWord : 1;
        JSONArray list = new JSONArray();
        int total = 0;
        for (int w = 0; w < words.size(); w++) {
            int from = first + (int) (w * perWord);
            int to = Math.max(from + 1, first + (int) ((w + 1) * perWord));
            int voiced = 0;
            for (int i = from; i < to && i < levels.size(); i++) {
                if (levels.get(i) > threshold) {
                    voiced++;
                }
            }
            int score = (int) Math.round(100 * (0.4 + 0.6 * voiced / (to - from)) * fit);
            total += score;
            list.put(new JSONObject().put("content", words.get(w)).put("score", String.valueOf(score)));
        }
        return new JSONObject().put("total_score", String.valueOf(total / words.size())).put("words", list).toString();
    }

    static void writeWav(byte[] pcm, String path) throws Exception {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length).put("WAVE".getBytes("US-ASCII"))
                .put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes("US-ASCII")).putInt(pcm.length);
        FileOutputStream out = new FileOutputStream(path);
        out.write(header.array());
        out.write(pcm);
        out.close();
    }
}
