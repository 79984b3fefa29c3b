/*
 * Each screen gets its AudioPlayer in onCreate and listens to it, so currentTime follows playback;
 * onDestroy releases the player and cancels any evaluation. Follow read needs initAiEngine and
 * setAiEngineCallback before startEngine, with setEngineType choosing cloud or device scoring.
 * Without an evaluator, startEngine reports an error to the callback; without a callback it does
 * nothing. Evaluator events reach the callback that was current when startEngine ran, and going to
 * the background cancels a running evaluation and tells the callback set last. Subclasses override
 * the empty hooks, such as paySuccess, repeatPlay and the player events.
 */
package com.velvalix.booksdk.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.velvalix.booksdk.BookRepository;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the book screens: owns the audio player and hears it, shows progress, errors and toasts,
 * hands a purchase result from the host to paySuccess, and runs the follow-read engine (record the
 * reader, score each word) for ClickReadActivity.
 */
public abstract class AbsActivity extends AppCompatActivity implements AudioPlayer.PlayerListener {
    /**
     * The player's position in seconds, as track times are given.
     */
    protected float currentTime;
    /**
     * Made in onCreate with the book cache dir and used until onDestroy releases it.
     */
    private AudioPlayer audioPlayer;
    /**
     * Made on the first showProgress and reused after that, so repeated calls change the text of
     * one dialog rather than stacking new ones.
     */
    private ProgressDialog progressDialog;
    private SpeechEvaluator evaluator;
    private AiEngineCallback aiEngineCallback;
    private String engineType;
    /**
     * Time heard so far in the current evaluation; startEngine resets it and each volume event
     * adds to it.
     */
    private long recordedMs;

    public interface AiEngineCallback {
        void onNetworkStateChanged();

        void onRecordStart();

        void onVolumeChanged(int volume);

        void onProgress(long total, long time);

        void onResult(String editText, List<String> wordList, List<String> scoreList,
                      String bestUserFile, String bestOriginFile);

        void onCancel();

        void onError(boolean isContinue, String msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioPlayer = new AudioPlayer(this, BookRepository.getInstance().getBookCacheDir());
        audioPlayer.setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a running evaluation is cancelled and reported, and the callback is run on the UI
        // thread.
        if (evaluator != null && evaluator.isEvaluating()) {
            evaluator.cancel();
            if (aiEngineCallback != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aiEngineCallback.onCancel();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed and a running evaluation cancelled before the activity itself is
        // torn down.
        hideProgress();
        audioPlayer.release();
        if (evaluator != null) {
            evaluator.cancel();
        }
        super.onDestroy();
    }

    /**
     * The host's purchase screen, started from the activity in SdkEvent(2), answers here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code isn't checked, so any activity result that is OK and carries data
        // reaches paySuccess.
        if (resultCode == RESULT_OK && data != null) {
            paySuccess(data);
        }
    }

    protected void paySuccess(Intent data) {
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    protected void playPause() {
        // Toggles only between playing and paused; a player in any other state is left as it is.
        if (audioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioPlayer.pause();
        } else if (audioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
            audioPlayer.resume();
        }
    }

    protected void repeatPlay() {
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showProgress(String msg) {
        // Not cancelable, so back doesn't close it; it stays until hideProgress.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showErrorDialog(String msg, final boolean finish) {
        // With finish true, the OK button also closes the screen; the dialog can't be dismissed
        // any other way.
        new AlertDialog.Builder(this).setTitle("提示").setMessage(msg).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finish) {
                            finish();
                        }
                    }
                }).create().show();
    }

    @Override
    public void playError(String message) {
        toast(message);
    }

    @Override
    public void playStateChange(int state) {
    }

    @Override
    public void playUpdate(int position, int duration) {
        // Milliseconds to seconds, e.g. 2500 becomes 2.5.
        currentTime = position / 1000f;
    }

    @Override
    public void bufferUpdate(int percent) {
    }

    @Override
    public void playComplete() {
    }

    @Override
    public void focusChange(boolean hasFocus) {
    }

    protected void initAiEngine() {
        // Made once and reused by every later startEngine call.
        if (evaluator == null) {
            evaluator = SpeechEvaluator.createEvaluator(this);
        }
    }

    protected void setAiEngineCallback(AiEngineCallback callback) {
        aiEngineCallback = callback;
        // The callback is told the network state at once, so callback must not be null.
        callback.onNetworkStateChanged();
    }

    /**
     * "online_xf" evaluates in the cloud, any other type on the device.
     */
    protected void setEngineType(String type) {
        engineType = type;
    }

    /**
     * Records the reader reading text and reports the scores; the recording is kept as a WAV in
     * the cache.
     */
    protected void startEngine(String text) {
        final AiEngineCallback callback = aiEngineCallback;
        // Without an evaluator the callback gets an error whose isContinue is false; without a
        // callback nothing happens.
        if (evaluator == null || callback == null) {
            if (callback != null) {
                callback.onError(false, "评测引擎未初始化");
            }
            return;
        }
        File dir = new File(getCacheDir(), "evaluation");
        dir.mkdirs();
        // Each evaluation records to a new file named by the current time, so earlier recordings
        // are kept.
        final File userFile = new File(dir, System.currentTimeMillis() + ".wav");
        final long totalMs = 2000 + 600L * text.split("\\s+").length;
        // Any type other than "online_xf", null included, uses the local engine.
        evaluator.setParameter(SpeechConstant.ENGINE_TYPE, "online_xf".equals(engineType) ? "cloud" : "local");
        evaluator.setParameter(SpeechConstant.ISE_AUDIO_PATH, userFile.getAbsolutePath());
        evaluator.setParameter(SpeechConstant.KEY_SPEECH_TIMEOUT, String.valueOf(totalMs));
        // Progress starts again from zero for each evaluation.
        recordedMs = 0;
        evaluator.startEvaluating(text, new EvaluatorListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] data) {
                // Each chunk adds its byte count divided by 32, so a 3200-byte chunk adds 100, and
                // progress is reported against totalMs.
                recordedMs += data.length / 32;
                callback.onVolumeChanged(volume);
                callback.onProgress(totalMs, recordedMs);
            }

            @Override
            public void onBeginOfSpeech() {
                callback.onRecordStart();
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onResult(EvaluatorResult result, boolean isLast) {
                try {
                    JSONObject json = new JSONObject(result.getResultString());
                    JSONArray list = json.getJSONArray("words");
                    List<String> words = new ArrayList<>();
                    List<String> scores = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        words.add(list.getJSONObject(i).getString("content"));
                        scores.add(list.getJSONObject(i).getString("score"));
                    }
                    // Both file arguments name the same recording, first as a path and then as a
                    // file uri.
                    callback.onResult(json.getString("total_score"), words, scores,
                            userFile.getAbsolutePath(), Uri.fromFile(userFile).toString());
                } catch (Exception e) {
                    callback.onError(false, "评测结果无效");
                }
            }

            @Override
            public void onError(SpeechError error) {
                // isContinue is true only for a no-speech error.
                callback.onError(error.getErrorCode() == SpeechError.NO_SPEECH, error.getErrorDescription());
            }
        });
    }
}
